/*
 * Draws a white panel with rounded top corners that shows a title, a description, a thin divider
 * and one full-width button whose press calls onClick. The whole function emits a single Column
 * from top to bottom with no state of its own. All texts have defaults, so callers may pass only
 * the handler.
 */
package egnc.moh.obdetia.compose.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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

import egnc.moh.obdetia.compose.click
import egnc.moh.obdetia.nativeLib.R

/**
 * Every parameter is optional, and the default onClick does nothing, so the button is inert unless
 * a handler is supplied.
 */
@Composable
fun ShowRoutinesNewPlanDialog(
    onClick : ()-> Unit = {},
    title: String = "Yay! A new personalized plan has been unlocked for you!",
    desc : String = "Based on your latest Health Index score, we've tailored a fresh new health plan for you. Discover what's new!",
    sureBtn : String = "Continue",
) {

    // The background comes before the 52dp top padding, so the white fill and rounded corners also
    // cover that padded space. Only the top corners are rounded, and the bottom edge stays square.
    Column(
        modifier = Modifier
            .background(Color.White, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .padding(top = 52.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // The letter spacing here is -0.02 times the font size: -0.02 × 24 = -0.48.
        Text(
            text = title,
            modifier = Modifier
                .padding(start = 16.dp, end = 16.dp),
            style = TextStyle(
                color = Color(0xFF383D44),
                fontSize = 24.dsp,
                lineHeight = 32.dsp,
                fontWeight = FontWeight(500),
                fontFamily = FontFamily(Font(R.font.dmsans)),
                letterSpacing = (-0.48).sp
            ),
        )
        // The 24dp bottom padding sets the gap between the description and the divider below.
        Text(
            text = desc,
            modifier = Modifier
                .padding(
                    start = 16.dp,
                    top = 4.dp,
                    end = 16.dp,
                    bottom = 24.dp
                ),
            style = TextStyle(
                color = Color(0xFF7D8593),
                fontSize = 16.dsp,
                lineHeight = 24.dsp,
                fontWeight = FontWeight(400),
                fontFamily = FontFamily(Font(R.font.dmsans)),
                letterSpacing = (-0.32).sp,
            )
        )

        // This Box has no content, so its size comes only from fillMaxWidth and the 1dp height,
        // which draws a full-width grey rule.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFE0E3E8))
                .height(1.dp))

        // navigationBarsPadding comes after the 12dp paddings, so the system navigation-bar inset
        // is added below the button instead of replacing that spacing.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 12.dp, bottom = 12.dp)
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {

            // This Text is the Row's only child, so weight(1f) gives it all the remaining width.
            // TextAlign.Center then centres the label within the pill.
            Text(
                text = sureBtn,
                modifier =
                    Modifier
                        .background(Color(0xFF0C4F4A), RoundedCornerShape(24.dp))
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                        .weight(1f)
                        .click(onClick),
                style = TextStyle(
                    color = Color(0xFFFFFFFF),
                    fontSize = 16.dsp,
                    lineHeight = 24.dsp,
                    fontWeight = FontWeight(600),
                    fontFamily = FontFamily(Font(R.font.dmsans)),
                    letterSpacing = (-0.32).sp,
                    textAlign = TextAlign.Center
                )
            )

        }

    }

}
