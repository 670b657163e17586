/*
 * Builds and sends a share of a finished questionnaire's answers by email, Facebook or Twitter
 * when its view is clicked. The constructor runs once: it picks one question whose graph to
 * feature and encodes the selected options of every visible, non-text question as URL path
 * segments. onClick then branches on the medium. Email gets a full plain-text write-up. The two
 * social media get a link built from those segments and a fresh random code.
 */
package com.zenvilin.yougov;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.net.URLEncoder;

public class ShareListener implements View.OnClickListener
{
	/**
	 * 1-based index of the featured question; 0 means none has been picked yet during the scan.
	 */
	private int shown_graph = 0;
	/**
	 * link_graph_suffix joins the segments of all eligible questions, while shown_graph_suffix
	 * keeps only the featured question's segment.
	 */
	private String link_graph_suffix = "", shown_graph_suffix = "";
	
	private Questionnaire questionnaire;
	private Medium medium;
	
	/**
	 * Each eligible question scores options × 3 + text length / 75, using integer division, and
	 * the one whose score is nearest 15 is featured. For example, 4 options and 150 characters
	 * give 14, a distance of 1, but 5 options and 40 characters give 15, a distance of 0, so the
	 * latter wins. The comparison is strict, so on a tie the earlier question keeps its place.
	 */
	public ShareListener(Questionnaire questionnaire_model, Medium share_medium)
	{
		medium = share_medium;
		questionnaire = questionnaire_model;
		
		// Which question to show graph for
		for (int q = 0; q < questionnaire.questions.length; ++q)
			if (!questionnaire.questions[q].isHidden() && !questionnaire.questions[q].isTextResponse() && (shown_graph == 0 || Math.abs(questionnaire.questions[q].options.length * 3 + questionnaire.questions[q].text.length() / 75 - 15) < Math.abs(questionnaire.questions[shown_graph - 1].options.length * 3 + questionnaire.questions[shown_graph - 1].text.length() / 75 - 15))) shown_graph = q + 1;
		// When no question qualifies, index 1 is used anyway, and shown_graph_suffix then stays
		// empty because the suffix loop never matches.
		if (shown_graph == 0) shown_graph = 1; // Fall back to the first question
		
		// Build share suffix
		for (int q = 0; q < questionnaire.questions.length; ++q)
			if (!questionnaire.questions[q].isHidden() && !questionnaire.questions[q].isTextResponse())
			{
				// Segment format is "/id/" followed by one letter per selected option.
				String current_graph_suffix = "/" + questionnaire.questions[q].id + "/";
				// A letter is the option's id offset from the first option's id. With ids 7, 8 and
				// 9 and the last two selected, question 12 yields "/12/bc".
				for (int opt = 0; opt < questionnaire.questions[q].options.length; ++opt)
					if (questionnaire.questions[q].options[opt].isSelected()) current_graph_suffix += (char)('a' + questionnaire.questions[q].options[opt].id - questionnaire.questions[q].options[0].id);
				link_graph_suffix += current_graph_suffix;
				
				if (shown_graph == q + 1) shown_graph_suffix = current_graph_suffix;
			}
	}
	
	/**
	 * Returns six characters drawn from 62 symbols: values 0–9 become digits, 10–35 become 'A'–'Z'
	 * and 36–61 become 'a'–'z'. For example, 40 gives 'e'. Each click gets a new code, so repeated
	 * shares produce different links.
	 */
	private static String generateShareCode()
	{
		String code = "";
		for (int i = 0; i < 6; ++i)
		{
			int next = (int)(Math.random() * 62);
			if (next < 10) code += next; else if (next < 36) code += (char)(next - 10 + 'A'); else code += (char)(next - 36 + 'a');
		}
		return code;
	}

	@Override
	public void onClick(View v)
	{	
		if (medium == Medium.EMAIL)
		{
			// The "%@" placeholder in the resource text is replaced by the questionnaire title.
			String nonhtml = MainActivity.getMainActivity().getString(R.string.share_email_top).replace("%@", questionnaire.title) + "\n \n";
			nonhtml += "Android: https://play.google.com/store/apps/details?id=" + MainActivity.getMainActivity().getString(R.string.share_android_package) + "\niPhone: http://itunes.apple.com/app/id" + MainActivity.getMainActivity().getString(R.string.share_ios_id) + "\n \n------------------------\n \n";
			for (int q = 0; q < questionnaire.questions.length; ++q)
				if (!questionnaire.questions[q].isHidden() && !questionnaire.questions[q].isTextResponse())
				{
					int selected_count = 0;
					for (int opt = 0; opt < questionnaire.questions[q].options.length; ++opt)
						if (questionnaire.questions[q].options[opt].isSelected()) ++selected_count;
					// The plural heading is used only for two or more selections; with none
					// selected, "My answer:" is followed by nothing.
					if (selected_count > 1) nonhtml += "Q. \"" + questionnaire.questions[q].text + "\"\n \nMy answers:\n"; else nonhtml += "Q. \"" + questionnaire.questions[q].text + "\"\n \nMy answer:\n"; 

					boolean is_first = true;
					String other_options = "";
					for (int opt = 0; opt < questionnaire.questions[q].options.length; ++opt)
						if (questionnaire.questions[q].options[opt].isSelected())
						{
							if (!is_first) nonhtml += "\n";
							// The weighted result is a fraction scaled to a rounded percent, so
							// 0.427 prints as 43%.
							nonhtml += "\"" + questionnaire.questions[q].options[opt].text + "\" (" + Math.round(questionnaire.questions[q].options[opt].getWeightedResult() * 100) + "%)";
							is_first = false;
						}
						else
							other_options += "\n- " + questionnaire.questions[q].options[opt].text + " (" + Math.round(questionnaire.questions[q].options[opt].getWeightedResult() * 100) + "%)";
					nonhtml += "\n \n";
					
					// The "Other answers" block appears only if at least one option was left
					// unselected.
					if (other_options.length() > 0) nonhtml += "Other answers:" + other_options + "\n \n";
					nonhtml += "------------------------\n \n";
				}
			nonhtml += MainActivity.getMainActivity().getString(R.string.share_email_tagline) + "\n \nAndroid: https://play.google.com/store/apps/details?id=" + MainActivity.getMainActivity().getString(R.string.share_android_package) + "\niPhone: http://itunes.apple.com/app/id" + MainActivity.getMainActivity().getString(R.string.share_ios_id);
			
			// ACTION_SENDTO with a bare "mailto:" limits the chooser to email apps and leaves the
			// recipient blank.
			Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			email.putExtra(Intent.EXTRA_TEXT, nonhtml);
			MainActivity.getMainActivity().startActivity(email);
		}
		else if (medium == Medium.FACEBOOK)
		{
			// Link layout is base/app handle/questionnaire id/featured index, then "f" for
			// Facebook or "t" for Twitter, then the random code and all segments, e.g. ".../3f" +
			// "aZ09xQ" + "/12/bc/15/a".
			String link = "http://share-links.example/share/" + MainActivity.getMainActivity().getString(R.string.app_handle) + "/" + questionnaire.id + "/" + shown_graph + "f" + generateShareCode() + link_graph_suffix,
				   name = questionnaire.title,
				   description = MainActivity.getMainActivity().getString(R.string.share_facebook).replace("%@", MainActivity.getMainActivity().getString(R.string.share_app_name)), photo = "http://graph-images.example/graph/" + MainActivity.getMainActivity().getString(R.string.app_handle) + "/" + shown_graph_suffix;
			
            // When the SDK's native dialog is available, the link is shared with a title and
            // description; otherwise the web sharer opens.
            if (ShareDialog.canShow(SharePhotoContent.class))
            {
                ShareLinkContent slc = new ShareLinkContent.Builder().setContentTitle(name).setContentDescription(description).setContentUrl(Uri.parse(link)).build();
                ShareDialog.show(MainActivity.getMainActivity(), slc);
            }
            else
            {
            	// The link is URL-encoded so its slashes and letters survive as the single "u"
            	// query value.
            	MainActivity.getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(link))));
            }
		}
		else if (medium == Medium.TWITTER)
		{
			String link = "http://share-links.example/share/" + MainActivity.getMainActivity().getString(R.string.app_handle) + "/" + questionnaire.id + "/" + shown_graph + "t" + generateShareCode() + link_graph_suffix,
				   text = MainActivity.getMainActivity().getString(R.string.share_twitter).replace("%@", MainActivity.getMainActivity().getString(R.string.share_app_name));
			// Both the link and the message text are encoded into the web share URL's query
			// string.
			MainActivity.getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/share?url=" + URLEncoder.encode(link) + "&text=" + URLEncoder.encode(text))));
		}
	}
	
	/**
	 * Chooses which branch of onClick runs.
	 */
	public enum Medium { EMAIL, FACEBOOK, TWITTER }
}
