/*
 * Draws a reward panel in Compose: a grey header with a top image and a close icon, a title, an
 * HTML-formatted description, a remotely loaded reward image with a streak badge, then a divider
 * and a full-width action button. All content comes from the string parameters. The only internal
 * state is a flag that the Glide request listener sets once the image is ready, which recomposes
 * the view and reveals the badge. Closing and the main action are left to the caller, since
 * onCloseTap and onClick are only passed on to the click modifiers.
 */
package egnc.moh.obdetia.compose.dialog

import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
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
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import de.charlex.compose.material.HtmlText
import egnc.moh.obdetia.compose.click
import egnc.moh.obdetia.nativeLib.R

/**
 * Every parameter has a default, so the view can be called with no arguments; empty strings then
 * render as empty text, and the streak badge still appears only after Glide reports a successful
 * load of icon.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun ShowRewardVirtualView(
    onCloseTap: () -> Unit = {},
    streak: String = "",
    title: String = "",
    button: String = "",
    icon: String = "",
    description: String = "",
    onClick: () -> Unit = {},
) {
    // Set once the reward image has finished loading; the streak badge is shown only then
    var imageLoaded by remember { mutableStateOf(false) }

    // The outer and inner columns use the same top-only rounded shape so their backgrounds line up
    // at the corners; the 12dp bottom padding and the navigation bar inset add together below the
    // button.
    Column(modifier = Modifier
        .fillMaxWidth()
        .background(
            color = Color(0xFFFCFCFC),
            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
        )
        .padding(bottom = 12.dp)
        .navigationBarsPadding()) {
        //第一张图
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = Color(0xFFEBEDF0),
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
        ) {
            // This Box centres only the top image; the close icon that follows is not wrapped and
            // so keeps the column's start alignment.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Image(
                    painter = painterResource(id = R.drawable.ic_dialog_top),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                        .click {
                            // The top image triggers the same onCloseTap as the close icon, so
                            // both taps route to the one caller-supplied close action.
                            onCloseTap.invoke()
                        }
                )
            }

            // The close icon is forced to 24dp whatever the size of its drawable, with padding
            // added outside that size.
            Image(
                painter = painterResource(id = R.drawable.ic_dialog_close),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 16.dp, top = 5.dp, end = 16.dp, bottom = 8.dp)
                    .size(24.dp)
                    .click {
                        onCloseTap.invoke()
                    }
            )

            //标题
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 15.dp, end = 16.dp, bottom = 0.dp),
                text = title,
                style = TextStyle(
                    color = Color(0xFF313438),
                    fontSize = 24.dsp,
                    fontWeight = FontWeight.W400,
                    fontFamily = FontFamily(Font(R.font.dmsans)),
                    letterSpacing = (-0.48).sp,
                    textAlign = TextAlign.Left,
                    lineHeight = 32.dsp
                )
            )

            //描述
            HtmlText(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 16.dp),
                text = description,
                style = TextStyle(
                    color = Color(0xFF313438),
                    fontSize = 16.dsp,
                    fontWeight = FontWeight.W400,
                    fontFamily = FontFamily(Font(R.font.dmsans)),
                    letterSpacing = (-0.32).sp,
                    textAlign = TextAlign.Left,
                    lineHeight = 24.dsp
                )
            )

            //第二张图
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 40.dp), contentAlignment = Alignment.Center
            ) {
                // The icon string is the Glide model loaded into a fixed 190dp square; the
                // transform adds a loading placeholder and a listener, and it returns the builder
                // so those settings are part of the request.
                GlideImage(
                    model = icon,
                    contentDescription = "",
                    modifier = Modifier
                        .size(190.dp),
                    requestBuilderTransform = { builder ->
                        builder.placeholder(R.drawable.ic_image_loading) // 设置图片加载时的占位图
                        builder.listener(object : RequestListener<Drawable> {
                            // Returning false leaves failure handling to Glide; imageLoaded stays
                            // false, so a failed image never gets a streak badge.
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                return false
                            }

                            // Runs when Glide has the drawable ready; this is the only place that
                            // sets imageLoaded.
                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                // Writing the remembered state from Glide's callback triggers
                                // recomposition, which is what makes the badge show up.
                                imageLoaded = true
                                // Returning false lets Glide still deliver the drawable to its
                                // target and display it; true would tell Glide the listener had
                                // already handled it.
                                return false
                            }
                        })
                        builder
                    }
                )

                // The badge is composed inside the same centred Box as the image, so it is drawn
                // over the image rather than below it.
                if(imageLoaded) {
                    // The 145dp top padding counts toward the badge's own height, and the parent
                    // Box centres that padded block. For example, a 30dp pill makes a 175dp block
                    // inside the 190dp box, leaving 7.5dp above it and putting the pill's top at
                    // 152.5dp, over the lower part of the image.
                    Box(
                        modifier = Modifier
                            .padding(start = 0.dp, top = 145.dp, end = 0.dp, bottom = 0.dp)
                            .background(Color(0xFF0C4F4A), RoundedCornerShape(24.dp))
                    ) {
                        // The streak text is shown exactly as passed in, on a dark pill with light
                        // text; the strong negative letter spacing packs the characters tightly at
                        // 20 units.
                        Text(
                            modifier = Modifier.padding(
                                start = 10.dp,
                                top = 2.dp,
                                end = 10.dp,
                                bottom = 2.dp
                            ), text = streak, style = TextStyle(
                                color = Color(0xFFF5F6F7),
                                fontSize = 20.dsp,
                                fontWeight = FontWeight.W500,
                                fontFamily = FontFamily(Font(R.font.dmsans)),
                                letterSpacing = (-1.2).sp,
                                drawStyle = Fill,
                                lineHeight = 24.dsp
                            )
                        )
                    }
                }
            }
        }

        //分割线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFE0E3E8))
                .height(1.dp)
        )

        //按钮
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(start = 0.dp, top = 16.dp, end = 0.dp, bottom = 0.dp)
                .background(Color(0xFF0C4F4A), RoundedCornerShape(24.dp))
                .padding(vertical = 12.dp)
                .click(onClick),
            text = button,
            style = TextStyle(
                color = Color.White,
                fontSize = 16.dsp,
                fontWeight = FontWeight.W600,
                fontFamily = FontFamily(Font(R.font.dmsans)),
                letterSpacing = (-0.32).sp,
                textAlign = TextAlign.Center,
                lineHeight = 23.dsp
            )
        )
    }
}
