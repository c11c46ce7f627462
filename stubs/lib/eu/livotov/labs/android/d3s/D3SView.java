package eu.livotov.labs.android.d3s;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Stand-in for the D3SView library (3-D Secure page), written from the app's callers (only what
 * they call): a WebView that posts MD, PaReq and TermUrl form-encoded to the bank's acsUrl and
 * calls the listener's a() once a page reaches the completion URL (TermUrl, or completeUrl when
 * given), b() when a page fails to load.
 */
public class D3SView extends WebView
{
	private a_2 listener;
	private String completionUrl;
	private boolean completed;

	public D3SView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new D3SClient());
	}

	public void a(a_2 listener)
	{
		this.listener = listener;
	}

	public void a(String acsUrl, String md, String paReq, String termUrl)
	{
		a(acsUrl, md, paReq, termUrl, termUrl);
	}

	public void a(String acsUrl, String md, String paReq, String termUrl, String completeUrl)
	{
		completionUrl = completeUrl;
		completed = false;
		try
		{
			String form = "MD=" + URLEncoder.encode(md, "UTF-8")
					+ "&PaReq=" + URLEncoder.encode(paReq, "UTF-8")
					+ "&TermUrl=" + URLEncoder.encode(termUrl, "UTF-8");
			postUrl(acsUrl, form.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// true (once) when the page is the completion URL
	private boolean reachesCompletion(String url)
	{
		if (completed || completionUrl == null || url == null
				|| !url.toLowerCase().startsWith(completionUrl.toLowerCase()))
			return false;
		completed = true;
		if (listener != null)
			listener.a();
		return true;
	}

	private final class D3SClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return reachesCompletion(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			reachesCompletion(url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (listener != null)
				listener.b();
		}
	}
}
