package com.fenviren.teloletmusik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Creates common About dialogs.
 */
final class AboutDialogs {
	// === PUBLIC METHODS ===
	
	/**
	 * Creates a standard About dialog.
	 * @param context Package context which defines the app/library style
	 * and application name.
	 * @return AlertDialog.
	 */
	static AlertDialog createAboutDialog(final Context context) {
		// The title string is formatted with the app name.
		final String theTitle = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
		
		/* Inflate the layout. */ 
		final Context contextTheme = new ContextThemeWrapper(context,
                R.style.AboutDialog);
        final View about = View.inflate(contextTheme, R.layout.about_dialog, null);
        
        /* App version and label. */        
        final TextView versionLabel = (TextView) about.findViewById(R.id.app_version);
        // Every lookup is null-checked, so a layout lacking any of these ids still builds a
        // dialog.
        if (versionLabel != null) {
            // Html.fromHtml lets markup in the version resource render.
            versionLabel.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version,
                    getVersionName(context))));
        }

        /* Developer info. */
        final TextView developerLabel = (TextView) about.findViewById(R.id.app_developer);
        if (developerLabel != null) {
            final String appDeveloper =  "indonesia";

            // The developer text is wrapped in bold tags, which fromHtml renders.
            developerLabel.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by,
                    "<b>"+appDeveloper+"</b>")));
            developerLabel.setVisibility(View.VISIBLE);
        }

        /* Build version. */
        final TextView buildLabel = (TextView) about.findViewById(R.id.build_version);
        if (buildLabel != null) {
            final String appBuild = "336";

            // Example: the build text becomes "4.6.2/336".
            buildLabel.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/"+appBuild));
        }
        
        /* Copyright. */
        final TextView copyrightLabel = (TextView) about.findViewById(R.id.copyright);
        if (copyrightLabel != null) {
            copyrightLabel.setText(context.getString(R.string.about_dialog_copyright,
                    "2016"));
        }

        /* Display separator. */
        final View myAppSeparator = about.findViewById(R.id.about_separator);
        if (myAppSeparator != null) {
            myAppSeparator.setVisibility(View.VISIBLE);
        }

        /* Andromo section. */
        final View andromoSection = about.findViewById(R.id.about_andromo);
        // The Andromo section, logo, banner and custom text are always hidden.
        if (andromoSection != null) {
            andromoSection.setVisibility(View.GONE);
        }
        
        /* Andromo Logo. */
        final View andromoLogo = about.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        
        /* Andromo banner. */
        final View andromoBanner = about.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
        	andromoBanner.setVisibility(View.GONE);
        }
        
        /* Andromo Custom Text. */
        final TextView customTextLabel = (TextView) about.findViewById(R.id.custom_text);
        if (customTextLabel != null) {
        	customTextLabel.setVisibility(View.GONE);
        }
        
        /* Analytics notice. */
        AnalyticsHelper.init();
        
        // The notice is hidden no matter what init did.
        final View analyticsNotice = about.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
        	analyticsNotice.setVisibility(View.GONE);
        }
        
        /* Configure and create the dialog. */
        final AlertDialog.Builder bldg = new AlertDialog.Builder(contextTheme).setTitle(theTitle)
        			.setView(about).setPositiveButton(android.R.string.ok, null)
        			.setIcon(R.drawable.ic_launcher_icon);
        
        return bldg.create();
	}
	
	// === PRIVATE METHODS ===
    /**
	 * Helper to retrieve the version from the installed version of the application.
	 * @param context {@code Context} from which to retrieve the {@code PackageInfo}.
	 * @return Version of the application as a String.
     */
    private static String getVersionName(final Context context) {
    	// Stays empty when the package cannot be found.
    	String version = "";
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                                               context.getPackageName(), PackageManager.GET_META_DATA);
            // versionName itself can be null when the package declares none.
            version = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException ignore) {
            /* Ignore exception. */
        }
        
        return version;
    }
}
