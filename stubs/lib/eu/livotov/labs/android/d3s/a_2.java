package eu.livotov.labs.android.d3s;

/**
 * Stand-in for the listener of the D3SView library (3-D Secure page), written from the app's
 * callers: a() when the page reaches the completion URL, b() when a page fails to load.
 */
public interface a_2
{
	void a();

	void b();
}
