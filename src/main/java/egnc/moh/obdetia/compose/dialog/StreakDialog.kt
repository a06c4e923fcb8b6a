/*
 * Builds a streak panel for a bottom sheet: a close icon, a large streak number set over an
 * illustration, a title, a description and a full-width pill button. All text arrives as
 * parameters, and the two callbacks are attached through the project's click modifier. Items stack
 * top to bottom in one Column. The number is drawn twice in the same place, once filled and once
 * stroked, so the glyphs show an orange outline.
 */
package egnc.moh.obdetia.compose.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import egnc.moh.obdetia.compose.click
import egnc.moh.obdetia.nativeLib.R

/**
 * Every parameter has a default, so a preview can call it with no arguments; empty title, button
 * or description strings still lay out their Text slots with padding.
 */
@Composable
fun ShowStreakView(
    onCloseTap: () -> Unit = {},
    streak: String = "14",
    title: String = "",
    button: String = "",
    description: String = "",
    onClick: () -> Unit = {}
) {
    // The background comes before the padding modifiers, so the white shape also fills the 12dp
    // bottom gap and the navigation bar inset. Only the top corners are rounded, which fits a
    // panel anchored to the bottom edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .padding(bottom = 12.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The padding comes before size and click, so the icon and its tap area are 24dp while the
        // outer padding only spaces it. With a null contentDescription the icon has no spoken
        // label.
        Image(
            painterResource(R.drawable.ic_dialog_close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)
                .size(24.dp)
                .click(onCloseTap)
        )

        // A Box stacks its children at the centre, so the illustration and both number layers
        // overlap, and later children draw on top.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp, bottom = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            // At a fixed 260x190dp, the image sets the visual area that the number's 35.56dp top
            // offset is placed within.
            Image(painterResource(R.drawable.bg_streak_dialog), contentDescription = null, modifier = Modifier.size(260.dp, 190.dp))
            // A Stroke width is given in pixels, so 4dp is converted with the current density; at
            // density 2.75 it becomes 11px.
            val strokeWidth = with(LocalDensity.current) { 4.dp.toPx() }
            // This is the filled layer. Its font, size, spacing and line height must match the
            // outline Text below, or the stroke will not line up with the fill.
            Text(
                text = streak,
                modifier = Modifier.padding(top = 35.56.dp),
                style = TextStyle(
                    color = Color(0xFFFB6E08),
                    fontSize = 60.sp,
                    fontFamily = FontFamily(Font(R.font.dmsans)),
                    fontWeight = FontWeight(400),
                    letterSpacing = -(1.2).sp,
                    lineHeight = 72.sp,
                    drawStyle = Fill
                )
            )
            // Outline drawn over the filled number
            Text(
                text = streak,
                modifier = Modifier.padding(top = 35.56.dp),
                style = TextStyle(
                    color = Color(0xFFFB6E08),
                    fontSize = 60.sp,
                    fontFamily = FontFamily(Font(R.font.dmsans)),
                    fontWeight = FontWeight(400),
                    letterSpacing = -(1.2).sp,
                    lineHeight = 72.sp,
                    textAlign = TextAlign.Center,
                    drawStyle = Stroke(width = strokeWidth, join = StrokeJoin.Round, cap = StrokeCap.Round)
                )
            )
        }

        // The title sits centred between 16dp side margins, directly under the illustration's 32dp
        // bottom padding.
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            style = TextStyle(
                fontSize = 24.dsp,
                lineHeight = 32.dsp,
                fontFamily = FontFamily(Font(R.font.dmsans)),
                fontWeight = FontWeight(500),
                color = Color(0xFF383D44),
                letterSpacing = -(0.48).sp,
                textAlign = TextAlign.Center
            )
        )

        Text(
            text = description,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 16.dp),
            style = TextStyle(
                fontSize = 16.dsp,
                fontFamily = FontFamily(Font(R.font.dmsans)),
                fontWeight = FontWeight(400),
                color = Color(0xFF7D8593),
                letterSpacing = -(0.32).sp,
                lineHeight = 24.dsp,
                textAlign = TextAlign.Center
            )
        )

        // The margins are applied before the background, so the pill spans the width minus 32dp
        // and starts 56dp below the description. The 12dp vertical padding inside the background
        // sets the pill's height around the label.
        Text(
            text = button,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 56.dp)
                .background(color = Color(0xFF0C4F4A), shape = RoundedCornerShape(24.dp))
                .padding(vertical = 12.dp)
                .click(onClick),
            style = TextStyle(
                fontSize = 16.dsp,
                lineHeight = 23.dsp,
                fontFamily = FontFamily(Font(R.font.dmsans)),
                fontWeight = FontWeight(600),
                color = Color.White,
                letterSpacing = -(0.32).sp,
                textAlign = TextAlign.Center
            )
        )
    }
}
