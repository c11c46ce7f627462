/*
 * Routes taps on spans of one class to a Handler instead of the normal link handling. onTouchEvent
 * maps the touch point to a text offset. When a span of spanClass sits there, it consumes both
 * DOWN and UP and posts MSG_SPAN_CLICK with the spans only on UP. Other touches, and all touches
 * when there is no handler, go to LinkMovementMethod.
 */
package ru.bm.transport.security;

import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Обработка нажатий на ссылки заданного класса: обработчику уходит сообщение 100
 * с SpanClickInfo. Без обработчика ссылка работает как обычная.
 */
public final class LinkTouchMovementMethod extends LinkMovementMethod
{
	// Код сообщения о нажатии на ссылку
	public static final int MSG_SPAN_CLICK = 100;

	private final Handler handler;
	private final Class spanClass;

	private LinkTouchMovementMethod(Handler handler, Class spanClass)
	{
		this.handler = handler;
		this.spanClass = spanClass;
	}

	public static MovementMethod getInstance(Handler handler, Class spanClass)
	{
		// Returns a new instance on each call, since each one carries its own handler and span
		// class.
		return new LinkTouchMovementMethod(handler, spanClass);
	}

	@Override
	public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
	{
		int action = event.getAction();

		if (handler != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN))
		{
			// Позиция символа под пальцем
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			Object[] spans = buffer.getSpans(off, off, spanClass);
			if (spans.length != 0)
			{
				if (action == MotionEvent.ACTION_UP)
					handler.obtainMessage(MSG_SPAN_CLICK, new SpanClickInfo(spans)).sendToTarget();
				// Returning true for DOWN as well keeps LinkMovementMethod from seeing the
				// gesture, so it does not also click the span.
				return true;
			}
		}

		return super.onTouchEvent(widget, buffer, event);
	}
}
