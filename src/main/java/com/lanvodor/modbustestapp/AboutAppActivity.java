/*
 * Builds an about screen in code with the AboutPage library and sets it as the activity's whole
 * content in onCreate. getAboutPageView chains the builder with a description string resource, the
 * launcher icon, a version item and a contact group, then adds Elements made by small helper
 * methods that each pair a title with an Intent. Tapping one of those items fires its Intent: an
 * email send, a browser view, or the in-app LicenseActivity.
 */
package com.lanvodor.modbustestapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

public class AboutAppActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No layout resource is inflated; the View returned by the AboutPage builder becomes the
        // entire screen.
        View aboutPage = getAboutPageView();
        setContentView(aboutPage);
    }

    private View getAboutPageView() {
        // The version item gets only a title, unlike the items below it, which carry an Intent.
        Element versionElement = new Element();
        versionElement.setTitle("Version: BETA 0.1.0");
        // Items appear in the order they are added, so the group heading is added before the email
        // and profile items to sit above them; isRTL(false) asks for left-to-right layout.
        return new AboutPage(this)
                .isRTL(false)
                .setDescription(getResources().getString(R.string.app_description))
                .setImage(R.mipmap.ic_launcher)
                .addItem(versionElement)
                .addGroup("Connect with me:")
                .addItem(getEmailElement())
                .addItem(getLinkedinElement())
                .addItem(getSoftwareNoticesElement())
                .create();
    }

    private Element getEmailElement() {
        Element emailElement = new Element();
        emailElement.setIcon(R.drawable.about_icon_email);
        emailElement.setTitle("Email: contact@appmaker.example");
        // ACTION_SEND with the message/rfc822 type limits the offered handlers to email clients,
        // and EXTRA_EMAIL takes a String array of recipients rather than a single string.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{ "contact@appmaker.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, "Modbus Android App");
        email.setType("message/rfc822");
        emailElement.setIntent(email);
        return emailElement;
    }

    private Element getLinkedinElement() {
        Element linkedinElement = new Element();
        linkedinElement.setIcon(R.drawable.linkedin_icon);
        // ContextCompat.getColor resolves the color resource on older API levels as well as newer
        // ones.
        linkedinElement.setColor(ContextCompat.getColor(getBaseContext(), R.color.linkedin_color));
        linkedinElement.setTitle("Linkedin profile");
        Uri uri = Uri.parse("https://www.linkedin.com/in/example-profile");
        // ACTION_VIEW on an https Uri lets whatever browser or app handles the link open it.
        Intent goToProfile = new Intent(Intent.ACTION_VIEW, uri);
        linkedinElement.setIntent(goToProfile);
        return linkedinElement;
    }

    private Element getPlayStoreElement() {
        Element playStoreElement = new Element();
        playStoreElement.setTitle("Google Play Profile");
        playStoreElement.setIcon(R.drawable.about_icon_google_play);
        playStoreElement.setColor(ContextCompat.getColor(getBaseContext(), R.color.play_store_color));
        Uri uri = Uri.parse("market://details?id=" + "");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        playStoreElement.setIntent(goToMarket);
        return playStoreElement;
    }

    private Element getSoftwareNoticesElement() {
        Element noticesElement = new Element();
        noticesElement.setTitle("Software Notices");
        // An explicit Intent naming LicenseActivity keeps this item inside the app; the
        // application context only supplies the package for the component.
        Intent intent = new Intent(getApplicationContext(), LicenseActivity.class);
        noticesElement.setIntent(intent);
        return noticesElement;
    }
}
