/*
 * Builds a panel with rounded top corners from plain strings and two callbacks: a title, an HTML
 * description, a large remote icon beside a text block of two title and description pairs, and a
 * full-width button. Each argument goes straight into a Text, HtmlText or GlideImage node. Nothing
 * is remembered, so every recomposition redraws only from the arguments passed in. Taps leave only
 * through onCloseTap and onClick. The composable keeps no shown or hidden state, so taking the
 * panel away is up to the caller.
 */
package egnc.moh.obdetia.compose.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage

import de.charlex.compose.material.HtmlText

import egnc.moh.obdetia.compose.click

import egnc.moh.obdetia.nativeLib.R

/**
 * Every parameter has an empty default, so a caller can pass only the fields it has. An empty
 * string still keeps its node and padding, so the spacing does not change. onCloseTap is wired to
 * two images, and onClick only to the button text.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun ShowRewardDoubleView(
    onCloseTap: () -> Unit = {},
    title: String = "",
    button: String = "",
    lineOneIcon: String = "",
    lineOneTitle: String = "",
    lineOneDesc: String = "",
    lineTwoIcon: String = "",
    lineTwoTitle: String = "",
    lineTwoDesc: String = "",
    description: String = "",
    onClick: () -> Unit = {}
) {
    // The background comes before the bottom and navigation-bar padding, so the light fill and its
    // rounded top corners reach under that inset and under the 12dp gap below the button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Color(
                    0xFFFCFCFC
                ), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
            )
            .padding(bottom = 12.dp)
            .navigationBarsPadding()
    ) {
        // This inner column paints a darker fill in the same top-rounded shape over the outer one.
        // As a result, only the divider and the button below it sit on the outer colour.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Color(0xFFEBEDF0),
                    RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
        ) {
            //title
            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Both this image and the small icon below call onCloseTap, so a tap on either one
                // sends the caller the same event.
                Image(
                    painter = painterResource(id = R.drawable.ic_dialog_top),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp)
                        .click { onCloseTap() }
                )
            }

            // No horizontal alignment is given, so the Column puts this 24dp icon at its start
            // edge, under the centred image above.
            Image(
                painter = painterResource(id = R.drawable.ic_dialog_close),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 16.dp, end = 16.dp, top = 5.dp, bottom = 8.dp)
                    .size(24.dp, 24.dp)
                    .click { onCloseTap() }
            )

            // The title wraps freely with no line limit, so a long title pushes everything below
            // it down instead of being cut.
            Text(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, top = 15.dp, bottom = 0.dp),
                style = TextStyle(
                    color = Color(0xFF313438),
                    fontSize = 24.dsp,
                    fontWeight = FontWeight.W400,
                    fontFamily = FontFamily(Font(R.font.dmsans)),
                    letterSpacing = -0.48.sp,
                    textAlign = TextAlign.Left,
                )
            )

            //description
            HtmlText(
                text = description,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 16.dp),
                style = TextStyle(
                    color = Color(0xFF313438),
                    fontSize = 16.dsp,
                    fontWeight = FontWeight.W400,
                    fontFamily = FontFamily(Font(R.font.dmsans)),
                    letterSpacing = -0.32.sp,
                    textAlign = TextAlign.Left,
                )
            )

            // The Row measures the 150dp icon first, so the column beside it, even with
            // fillMaxWidth, gets only the width that is left. For example, on a 360dp-wide screen:
            // 360 − 24 − 16 row padding − 150 icon − 16 column start padding leaves 154dp for
            // text.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 16.dp, top = 35.dp, bottom = 35.dp)
            ) {
                // The string is handed to Glide as its model as it stands, with no check on it
                // here.
                GlideImage(
                    model = lineOneIcon,
                    contentDescription = "",
                    modifier = Modifier.size(150.dp)
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 16.dp, end = 0.dp)
                ) {
                    // maxLines is 2 and no overflow is set, so text past the second line is
                    // clipped without an ellipsis. The same holds for the other capped texts here.
                    Text(
                        text = lineOneTitle,
                        modifier = Modifier
                            .fillMaxWidth(),
                        maxLines = 2,
                        style = TextStyle(
                            color = Color(0xFF313438),
                            fontSize = 18.dsp,
                            fontWeight = FontWeight.W700,
                            fontFamily = FontFamily(Font(R.font.dmsans)),
                            letterSpacing = -0.48.sp,
                            textAlign = TextAlign.Left,
                        )
                    )
                    Text(
                        text = lineOneDesc,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 0.dp, top = 2.dp, end = 0.dp),
                        maxLines = 2,
                        style = TextStyle(
                            color = Color(0xFF313438),
                            fontSize = 14.dsp,
                            fontWeight = FontWeight.W400,
                            fontFamily = FontFamily(Font(R.font.dmsans)),
                            letterSpacing = -0.48.sp,
                            textAlign = TextAlign.Left,
                        )
                    )
                    // Padding comes before background and height, so 8dp above and below stay
                    // uncoloured and only a 1dp stripe is painted. The divider therefore takes
                    // 17dp of height in all.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp, end = 0.dp, bottom = 8.dp)
                            .background(Color(0xFFDAE3DF))
                            .height(1.dp)
                    )
                    // Icon and title are centred vertically, so a two-line title sits level with
                    // the middle of the 36dp icon.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                    ) {
                        // The 36dp icon is measured first, and the title's fillMaxWidth then takes
                        // the rest of the column's width.
                        GlideImage(
                            model = lineTwoIcon,
                            contentDescription = "",
                            modifier = Modifier.size(36.dp)
                        )
                        Text(
                            text = lineTwoTitle,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 4.dp, top = 0.dp, bottom = 0.dp),
                            maxLines = 2,
                            style = TextStyle(
                                color = Color(0xFF313438),
                                fontSize = 18.dsp,
                                fontWeight = FontWeight.W700,
                                fontFamily = FontFamily(Font(R.font.dmsans)),
                                letterSpacing = -0.48.sp,
                                textAlign = TextAlign.Left,
                            )
                        )
                    }
                    // This text sits outside the icon row, so it lines up with the column's left
                    // edge and not with the title after the icon.
                    Text(
                        text = lineTwoDesc,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 0.dp, top = 4.dp, end = 0.dp),
                        maxLines = 2,
                        style = TextStyle(
                            color = Color(0xFF313438),
                            fontSize = 14.dsp,
                            fontWeight = FontWeight.W400,
                            fontFamily = FontFamily(Font(R.font.dmsans)),
                            letterSpacing = -0.48.sp,
                            textAlign = TextAlign.Left,
                        )
                    )
                }
            }

        }
        // This full-width rule lies outside the darker inner column. It is drawn on the outer fill
        // and marks where the button area starts.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFE0E3E8))
                .height(1.dp)
        )

        // Modifier order sets the layout here. The horizontal and top padding lie outside the
        // green pill. The 12dp vertical padding lies inside it, so the pill is the text height
        // plus 24dp. click comes last and so acts on the bounds inside all of that padding.
        Text(
            text = button,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 16.dp)
                .background(Color(0xFF0C4F4A), shape = RoundedCornerShape(24.dp))
                .padding(vertical = 12.dp)
                .click(onClick),
            style = TextStyle(
                color = Color.White,
                fontSize = 16.dsp,
                fontWeight = FontWeight.W600,
                fontFamily = FontFamily(Font(R.font.dmsans)),
                letterSpacing = -0.32.sp,
                textAlign = TextAlign.Center,
            )
        )
    }
}
