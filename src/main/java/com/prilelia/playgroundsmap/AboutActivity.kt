/*
 * Shows an about screen. It logs an analytics event when it opens, inflates the layout, and fills
 * one TextView with the localized introduction followed by an HTML list of bundled libraries and
 * their licenses.
 */
package com.prilelia.playgroundsmap

import android.os.Bundle
import android.text.Html
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics

class AboutActivity : AppCompatActivity() {
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // The event is logged on every onCreate, so it also fires each time the activity is
        // recreated, for example after a rotation.
        mFirebaseAnalytics.logEvent("about_activity", null)
        setContentView(R.layout.activity_aboutctivity)
        val introText = getString(R.string.introductionAboutScreen)
        val textControl = findViewById<TextView>(R.id.aboutText)
        // Html.fromHtml collapses the raw newlines in this string to spaces, so only the br tags
        // split the entries onto separate lines. The introduction string is inserted unescaped, so
        // any markup it holds is rendered too.
        textControl.text = Html.fromHtml("""
        <html><p>$introText
<b>Kotlin</b> (Apache 2.0) https://kotlinlang.org<br/>
<b>Jackson JSON Parser</b> (Apache 2.0 license) http://wiki.fasterxml.com/JacksonLicensing<br/>
<b>Apache Commons</b> (Apache 2.0 license) https://commons.apache.org/<br/>
<b>Picasso</b> (Apache 2.0 license) http://square.github.io/picasso/<br/>
<b>ImageGallery</b> (Apache 2.0 license) https://github.com/lawloretienne/ImageGallery<br/>
<b>Android Image Cropper</b> (Apache 2.0 license) https://github.com/ArthurHub/Android-Image-Cropper<br/>
<b>Glide</b> (BSD, part MIT and Apache 2.0 license) https://github.com/bumptech/glide<br/>
<b>Kotlin</b> (Apache 2.0) https://kotlinlang.org<br/>
<b>Firebase Analytics</b> https://firebase.google.com/policies/analytics/<br/>
<b>Firebase Invites</b> https://firebase.google.com/docs/invites/<br/>
<b>OkHttp</b> (Apache 2.0) http://square.github.io/okhttp/<br/>
<b>RxJava</b> (Apache 2.0) https://github.com/ReactiveX/RxJava<br/>
<b>RxAndroid</b> (Apache 2.0) https://github.com/ReactiveX/RxAndroid<br/>
<b>Grant</b> (Apache 2.0) https://github.com/anthonycr/Grant<br/>
</html>""")
    }
}
