package de.rendavia.mticket.helpers;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.fragment.navigation.FragmentAnimation;
import de.rendavia.mticket.fragment.web.link.WebLinkFragment;

/**
 * Helper class to manage the html spans.
 *
 */
public class HtmlSpans {

    public static final String TAG = HtmlSpans.class.getSimpleName();

    public static final RelativeSizeSpan largeSpan = new RelativeSizeSpan(1.2F);
    public static final RelativeSizeSpan headlineSpan = new RelativeSizeSpan(1.4F);
    public static final RelativeSizeSpan smallSpan = new RelativeSizeSpan(0.9F);
    public static final RelativeSizeSpan smallerSpan = new RelativeSizeSpan(0.83F);
    public static final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
    /** For a second, less important line under a main text. */
    public static final RelativeSizeSpan SECONDARY_TEXT_SPAN = new RelativeSizeSpan(0.83F);

    /**
     * HelperClass should not be instantiated
     */
    private HtmlSpans() {
    }

    /**
     * Removes all spans and text from the given builder.
     *
     * @param text builder to clear
     * @return the cleared builder
     */
    public static SpannableStringBuilder clearText(SpannableStringBuilder text) {
        text.clearSpans();
        text.clear();
        return text;
    }

    /**
     * Clickable links from HTML. Each link opens its URL in a {@link WebLinkFragment}.
     *
     * @param html HTML text, see Html class for supported options
     * @return the HTML, transformed into SpannableStringBuilder
     */
    public static SpannableStringBuilder fromHtmlWithLinks(final RenteroActivity activity, String html) {
        CharSequence text = Html.fromHtml(html);
        SpannableStringBuilder returnText = new SpannableStringBuilder(text);

        URLSpan[] urlSpans = returnText.getSpans(0, text.length(), URLSpan.class);
        for (final URLSpan span : urlSpans) {
            int start = returnText.getSpanStart(span);
            int end = returnText.getSpanEnd(span);
            int flags = returnText.getSpanFlags(span);
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String url = span.getURL();
                    WebLinkFragment fragment = new WebLinkFragment(url);
                    activity.getEosFragmentManager().showFragment(fragment, FragmentAnimation.DEFAULT);
                }
            };
            returnText.setSpan(clickable, start, end, flags);
            returnText.removeSpan(span);
        }
        return returnText;
    }
}
