/*
 * Renders a bottom-sheet style reward panel as one stateless composable, built only from its
 * string parameters. A grey header section stacks the close controls, title, HTML description and
 * a badge icon laid over a background image. A thin divider then separates that section from a
 * full-width action button. Taps are reported through the two callbacks; the caller decides
 * visibility.
 */
package egnc.moh.obdetia.compose.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
 * Every parameter has a default, so callers pass only what they need; onCloseTap is wired to two
 * images below, while onClick fires only from the button.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun ShowRewardBadgeView(
		onCloseTap: () -> Unit = {},
		icon: String = "",
		title: String = "",
		button: String = "",
		description: String = "",
		onClick: () -> Unit = {}
) {
	
	// Background comes before padding, so the 12dp bottom gap and the navigation bar inset are
	// painted in the light color rather than left uncolored.
	Column(
			modifier = Modifier.fillMaxWidth()
					.background(
							color = Color(0xFFFCFCFC),
							shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
					)
					.padding(bottom = 12.dp)
					.navigationBarsPadding(),
	) {
		// The inner column repeats the outer 16dp top corner radius so its grey fill follows the
		// same rounded edge as the outer shape.
		Column(
				modifier = Modifier
						.fillMaxWidth()
						.background(
								color = Color(0xFFEBEDF0),
								shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
						),
		) {
			Box(
					modifier = Modifier.fillMaxWidth(),
					contentAlignment = Alignment.Center
			) {
				// This top image is also a close target, so tapping it does the same as tapping
				// the close icon.
				Image(
						painter = painterResource(R.drawable.ic_dialog_top),
						contentDescription = null,
						modifier = Modifier
								.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp)
								.click { onCloseTap.invoke() }
				)
			}
			
			Image(
					painter = painterResource(R.drawable.ic_dialog_close),
					contentDescription = null,
					modifier = Modifier
							.padding(start = 16.dp, end = 16.dp, top = 5.dp, bottom = 0.dp)
							.size(24.dp)
							.click { onCloseTap.invoke() }
			)
			
			Text(
					text = title,
					modifier = Modifier.fillMaxWidth()
							.padding(start = 16.dp, end = 16.dp, top = 5.dp, bottom = 0.dp),
					style = TextStyle(
							fontFamily = FontFamily(Font(R.font.dmsans)),
							fontWeight = FontWeight.W400,
							fontSize = 24.dsp,
							letterSpacing = (-0.48).sp,
							color = Color(0xFF313438),
							lineHeight = 32.dsp,
							textAlign = TextAlign.Left,
					),
			)
			
			// The description is rendered from HTML markup rather than as plain text.
			HtmlText(
					text = description,
					modifier = Modifier.fillMaxWidth()
							.padding(horizontal = 16.dp).padding(top = 10.dp),
					style = TextStyle(
							fontFamily = FontFamily(Font(R.font.dmsans)),
							fontSize = 16.dsp,
							fontWeight = FontWeight.W400,
							lineHeight = 24.dsp,
							letterSpacing = (-0.32).sp,
							color = Color(0xFF313438),
							textAlign = TextAlign.Left,
					),
			)
			
			// Box children are drawn in order, so the Glide icon is painted over the background
			// image; both are centered, putting the 200dp icon in the middle of the 382dp-tall
			// background.
			Box(
					modifier = Modifier
							.fillMaxWidth()
							.padding(top = 0.dp, bottom = 0.dp),
					contentAlignment = Alignment.Center
				
			) {
				Image(
						painter = painterResource(R.drawable.bg_reward_badge),
						contentDescription = null,
						modifier = Modifier
								.fillMaxWidth()
								.height(382.dp)
				)
				GlideImage(
						model = icon,
						contentDescription = "",
						modifier = Modifier
								.width(200.dp)
								.height(200.dp)
				)
			}
		}
		
		// A 1dp filled Box serves as the divider between the header section and the button.
		Box(
				modifier = Modifier
						.fillMaxWidth()
						.background(Color(0xFFE0E3E8))
						.height(1.dp)
		)
		
		// Modifier order sets the hit area. The outer paddings act as margins outside the rounded
		// fill, and the 12dp vertical padding sits inside it. Because click comes last, only the
		// filled pill responds to taps.
		Text(
				text = button,
				modifier = Modifier.fillMaxWidth()
						.padding(horizontal = 16.dp)
						.padding(start = 0.dp, end = 0.dp, top = 16.dp, bottom = 0.dp)
						.background(
								color = Color(0xFF0C4F4A),
								shape = RoundedCornerShape(24.dp),
						)
						.padding(vertical = 12.dp)
						.click(onClick),
				style = TextStyle(
						fontFamily = FontFamily(Font(R.font.dmsans)),
						fontWeight = FontWeight.W600,
						fontSize = 16.dsp,
						letterSpacing = (-0.32).sp,
						color = Color.White,
						lineHeight = 23.dsp,
						textAlign = TextAlign.Center,
				),
		)
	}
}
