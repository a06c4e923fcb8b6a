/*
 * Builds a white, full-width dialog body in Compose with a remote image and title, a description,
 * and a two-button footer. ChallengeRoutinesDialog passes its arguments down to three private
 * section composables, in top-to-bottom order, inside MiddleAdjustLayout. The only output is the
 * onClick callback, which gets true from the confirm button and false from the cancel button.
 * Apart from the description's scroll position, no state is kept.
 */
package egnc.moh.obdetia.compose.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideSubcomposition
import egnc.moh.obdetia.compose.click
import egnc.moh.obdetia.nativeLib.R

/**
 * Every parameter has a default, so a call with no arguments shows empty texts with an empty image
 * URL, and taps go to a callback that does nothing.
 */
@Composable
fun ChallengeRoutinesDialog(bgUrl: String = "", title: String = "", description: String = "", confirmButtonText: String = "", cancelButtonText: String = "", onClick: (Boolean) -> Unit = {}) {

    Column(
        modifier = Modifier
            .background(Color.White)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // All three sections go to MiddleAdjustLayout as one content lambda, and only the footer
        // receives onClick.
        MiddleAdjustLayout({
            ChallengeJoinTop(bgUrl, title)
            ChallengeJoinDescription(description)
            ChallengeJoinBottom(confirmButtonText, cancelButtonText, onClick)
        })
    }
}

/**
 * Loads bgUrl through Glide into a fixed 300 by 200 dp slot above a centered title. The slot keeps
 * that size whatever the image's own size, so the title does not move when loading finishes.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun ChallengeJoinTop(bgUrl: String = "", title: String = "") {
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.size(300.dp, 200.dp), contentAlignment = Alignment.TopStart) {
            GlideSubcomposition(bgUrl, Modifier.size(300.dp, 200.dp).align(Alignment.Center)) {
                // A null contentDescription marks the image as decorative for accessibility
                // services.
                Image(painter = painter, contentDescription = null)
            }
        }
        Text(
            modifier = Modifier.padding(horizontal = 16.dp),
            text = title,
            style = TextStyle(
                fontSize = 24.dsp,
                lineHeight = 32.dsp,
                fontFamily = FontFamily(Font(R.font.dmsans)),
                fontWeight = FontWeight.W500,
                color = Color(0xFF383D44),
                textAlign = TextAlign.Center,
                letterSpacing = (-0.48).sp,
            )
        )
    }
}

/**
 * Shows the description as centered grey text that scrolls vertically when its parent limits its
 * height.
 */
@Composable
private fun ChallengeJoinDescription(description: String = "") {
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The padding comes after verticalScroll, so it is part of the scrolled content and moves
        // with the text. The 74 dp bottom padding leaves that much empty space below the last
        // line.
        Text(
            modifier = Modifier.verticalScroll(scrollState).padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 74.dp),
            text = description,
            style = TextStyle(
                fontSize = 16.dsp,
                lineHeight = 24.dsp,
                fontFamily = FontFamily(Font(R.font.dmsans)),
                fontWeight = FontWeight.W400,
                color = Color(0xFF7D8593),
                textAlign = TextAlign.Center,
                letterSpacing = (-0.32).sp,
            )
        )
    }
}

/**
 * Draws a divider, then a row of two equal-weight buttons: cancel on the left, confirm on the
 * right.
 */
@Composable
private fun ChallengeJoinBottom(confirmButtonText: String = "", cancelButtonText: String = "", onClick: (Boolean) -> Unit = {}) {

    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This 1 dp full-width grey box is the divider line above the buttons.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0XFFE0E3E8))
                .height(1.dp)
        )
        // The two padding calls add up to 16 dp at the sides and 12 dp above and below.
        // navigationBarsPadding then adds the navigation bar inset inside that, keeping the
        // buttons clear of the system bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 12.dp, bottom = 12.dp)
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Modifier order matters here. The 8 dp end padding comes before the background and
            // border, so it is a gap outside the outline. The later 20 by 12 dp padding is space
            // between the outline and the text. Because the gap sits inside this weighted slot,
            // the cancel outline is 8 dp narrower than the confirm button.
            Text(
                modifier = Modifier
                    .padding(end = 8.dp)
                    .background(Color.White)
                    .border(1.dp, Color(0XFFE0E3E8), RoundedCornerShape(24.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp)
                    .weight(1F)
                    .click {
                        // Callers tell the two buttons apart only by this Boolean.
                        onClick.invoke(false)
                    }, text = cancelButtonText, style = TextStyle(
                    fontSize = 16.dsp,
                    lineHeight = 24.dsp,
                    fontFamily = FontFamily(Font(R.font.dmsans)),
                    fontWeight = FontWeight.W600,
                    color = Color(0xFF383D44),
                    textAlign = TextAlign.Center,
                    letterSpacing = (-0.32).sp,
                )
            )
            // Passing the shape to background rounds only the fill. This button has no border and
            // no outer gap.
            Text(
                modifier = Modifier
                    .background(Color(0XFF0C4F4A), RoundedCornerShape(24.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp)
                    .weight(1F)
                    .click {
                        onClick.invoke(true)
                    }, text = confirmButtonText, style = TextStyle(
                    fontSize = 16.dsp,
                    lineHeight = 24.dsp,
                    fontFamily = FontFamily(Font(R.font.dmsans)),
                    fontWeight = FontWeight.W600,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    letterSpacing = (-0.32).sp,
                )
            )
        }
    }
}
