/*
 * Shows a strip of day cells for one month above a list of the events that fall on the selected
 * day; arrow buttons move between the current month and later ones. monthOffset and selectedDay
 * decide both which strip updateCalendarHeader builds and which date CalendarList filters by. The
 * events are downloaded once, on the first list load, and kept in the page, and until then every
 * click is ignored. After each load, days inside any event are recoloured, and tapping an event
 * opens an EventPage showing its text.
 */
package com.ixviria.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixviria.R;
import com.ixviria.model.Event;
import com.ixviria.widget.AbstractPage;
import com.ixviria.widget.ListWidget;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Serves as the click listener for the arrows and the day cells, and as the delayed Runnable that
 * scrolls the strip to the selected day.
 */
public class CalendarPage extends AbstractPage implements View.OnClickListener, Runnable
{
	/**
	 * Null until CalendarList's first download. The list filter and the colouring both read it,
	 * and onClick does nothing while it is null.
	 */
	private transient List<Event> events;
	private CalendarList calendarList;
	private LinearLayout datesView;
	private TextView monthView;
	/**
	 * Number of months after the current month; onClick never lets it drop below zero.
	 */
	private int monthOffset;
	private Button leftButton;
	private Button rightButton;
    /**
     * Day of the month, starting at 1, or -1 after a month change, meaning no day is selected.
     */
    private int selectedDay;

    public CalendarPage(Context context)
    {
        super(context);

        addView(createToolbar(getText("page-title-events")));

        RelativeLayout topView = new RelativeLayout(context);
        topView.setBackgroundResource(R.drawable.calendar_top);
		leftButton = createArrowButton(98, R.drawable.calendar_left);
        topView.addView(leftButton, createRelativeParams(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE));
		rightButton = createArrowButton(99, R.drawable.calendar_right);
        topView.addView(rightButton, createRelativeParams(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE));
		monthView = new TextView(context);
		monthView.setTextColor(getResources().getColor(R.color.calendarmonth));
		monthView.setTextSize(16);
		monthView.setTypeface(Typeface.DEFAULT_BOLD);
		monthView.setGravity(Gravity.CENTER);
        topView.addView(monthView, createRelativeParams(RelativeLayout.RIGHT_OF, 98, RelativeLayout.LEFT_OF, 99, RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE));
        addView(topView);

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setBackgroundResource(R.drawable.calendar_bottom);
		datesView = new LinearLayout(context);
		scrollView.addView(datesView);
		addView(scrollView);

        // The page starts on today in the current month.
        selectedDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

		calendarList = new CalendarList(context);
		addView(calendarList);

		updateCalendarHeader();
		// run reads the left edge of the day cells, so it is delayed by 250 ms until the strip has
		// been laid out.
		new Handler().postDelayed(this, 250);
    }

    /**
     * Rebuilds one cell for each day of the offset month, labelled with the short weekday name and
     * the day number, and highlights selectedDay. Every cell gets the plain colour, so
     * colorizeCalendarHeader must run afterwards to mark event days.
     */
    private void updateCalendarHeader()
	{
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, monthOffset);
        // Moving to day 1 before reading DAY_OF_WEEK gives the weekday on which the month starts.
        calendar.set(Calendar.DATE, 1);
		int firstDay = calendar.get(Calendar.DAY_OF_WEEK);
        String[] wd = new DateFormatSymbols(getLocale()).getShortWeekdays();
        DateFormat df = new SimpleDateFormat("yyyy MMMM", getLocale());
		monthView.setText(df.format(calendar.getTime()));
		datesView.removeAllViews();

		Drawable dayBackground = getResources().getDrawable(R.drawable.calendar_day);
		int minw = dayBackground.getMinimumWidth();
		int minh = dayBackground.getMinimumHeight();
		int total = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		for (int day = 1; day <= total; ++day)
		{
			// For example, if the first is a Wednesday (firstDay 4), day 5 gives (4 + 5 - 2) % 7 +
			// 1 = 1, Sunday.
			TextView view = new TextView(getContext());
            // Short weekday names are indexed 1..7 starting with Sunday.
            view.setText(wd[(firstDay + day - 2) % 7 + 1] + "\n" + day);
			view.setGravity(Gravity.CENTER);
			view.setTextColor(getResources().getColor(R.color.calendarday));
			view.setTextSize(16);
			view.setTypeface(Typeface.DEFAULT_BOLD);
			if (day == selectedDay)
			{
				// The selected cell uses the one shared drawable; the other cells get no
				// background.
				view.setBackgroundDrawable(dayBackground);
                view.setSelected(true);
			}
			view.setMinimumWidth(minw);
			view.setMinimumHeight(minh);
			view.setFocusable(true);
			view.setOnClickListener(this);
			datesView.addView(view);
		}
	}

	/**
	 * Walks the cells alongside a calendar set to midnight on day 1, one day per cell, and gives a
	 * day the highlight colour if any event's isBetween accepts it. It needs events to be
	 * non-null.
	 */
	private void colorizeCalendarHeader()
	{
		Calendar calendar = getCalendar(monthOffset, 1);
		int total = datesView.getChildCount();
		for (int idx = 0; idx < total; ++idx)
		{
			boolean color = false;
			// The date is read before the calendar advances, so cell idx is tested against day idx
			// + 1.
			Date date = calendar.getTime();
			calendar.add(Calendar.DAY_OF_MONTH, 1);
            for (Event event : events)
			{
				if (event.isBetween(date))
				{
					color = true;
					break;
				}
			}
			TextView view = (TextView)datesView.getChildAt(idx);
			view.setTextColor(getResources().getColor(color ? R.color.calendarhiday : R.color.calendarday));
		}
	}

	@Override
	public void onClick(View view)
	{
		if (events != null)
		{
			if (view == leftButton)
			{
				// The strip cannot go back past the current month.
				if (monthOffset > 0)
				{
					--monthOffset;
                    // After a month change no day is selected and the list stays empty until a day
                    // is tapped.
                    selectedDay = -1;
                    updateCalendarHeader();
                    // The scroll to Integer.MAX_VALUE that follows moves to the end of the strip,
                    // next to the month that was just left. Going forward instead scrolls to day
                    // 1.
                    colorizeCalendarHeader();
                    ((HorizontalScrollView)datesView.getParent()).smoothScrollTo(Integer.MAX_VALUE, 0);
					calendarList.clear();
				}
			}
			else if (view == rightButton)
			{
				++monthOffset;
                selectedDay = -1;
                updateCalendarHeader();
                colorizeCalendarHeader();
                ((HorizontalScrollView)datesView.getParent()).smoothScrollTo(0, 0);
				calendarList.clear();
			}
			else
			{
				// Walks every cell. The tapped cell, if not yet selected, gets the highlight and
				// becomes selectedDay, and any other selected cell loses its highlight.
				for (int idx = datesView.getChildCount() - 1; idx >= 0; --idx)
				{
					View child = datesView.getChildAt(idx);
					if ((child == view) && !child.isSelected())
					{
						child.setBackgroundResource(R.drawable.calendar_day);
                        child.setSelected(true);
                        ((HorizontalScrollView)datesView.getParent()).smoothScrollTo(view.getLeft() - scale(8), 0);
                        // Cells are counted from zero and days from one, so the fourth cell is day
                        // 4.
                        selectedDay = idx + 1;
						// When downloading runs again, it reuses the cached events and only
						// filters them for the new day.
						calendarList.reload();
					}
					else if ((child != view) && child.isSelected())
					{
						child.setBackgroundDrawable(null);
                        child.setSelected(false);
                    }
				}
			}
		}
	}

    private Button createArrowButton(int id, int src)
    {
        Button button = new Button(getContext());
        button.setId(id);
        button.setOnClickListener(this);
        button.setBackgroundResource(src);
        return button;
    }

    @Override
	public void run()
	{
        ((HorizontalScrollView)datesView.getParent()).smoothScrollTo(datesView.getChildAt(selectedDay - 1).getLeft() - scale(8), 0);
	}

    /**
     * Midnight of day mday in the month offset months from now. For example, offset 1 and mday 15
     * in March gives April 15 at 00:00:00.000.
     */
    private Calendar getCalendar(int offset, int mday)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, offset);
        calendar.set(Calendar.DATE, mday);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

	/**
	 * downloading returns the events for the selected date, downloaded recolours the strip, and
	 * each row shows an event's title, text and date range.
	 */
	private class CalendarList extends ListWidget<Event>
	{
        public CalendarList(Context context)
        {
            super(context, null, CalendarPage.this.getText("events-text-loading"), CalendarPage.this.getText("events-text-noevent"));
        }

		@Override
		protected List<Event> downloading() throws Exception
		{
			// The server is asked only once per page, with this client id and language; later
			// calls reuse the stored list.
			if (events == null)
			{
                events = Event.download(CalendarPage.this.getApp().getServerUrl(), CalendarPage.this.getClientId(), CalendarPage.this.getLanguage());
			}
            // Midnight of the selected day is the only date each event is tested against.
            Calendar calendar = CalendarPage.this.getCalendar(monthOffset, selectedDay);
			Date date = calendar.getTime();

			List<Event> currents = new ArrayList<Event>();

            for (Event event : events)
			{
				if (event.isBetween(date))
				{
					currents.add(event);
				}
			}
			return currents;
		}

		@Override
		protected void downloaded()
		{
			CalendarPage.this.colorizeCalendarHeader();
		}

		@Override
		protected View getItemView(View view, Event event)
		{
			// Rows are reused: a new one is built only when no old view is passed in. Its children
			// always come in the order title, text, date, which the lines below read as 0 to 2.
			if (view == null)
			{
				LinearLayout row = new LinearLayout(getContext());
				row.setOrientation(LinearLayout.VERTICAL);
				row.setBackgroundResource(R.drawable.row_bg);
				int pad = CalendarPage.this.scale(12);
				row.setPadding(pad, pad, pad, pad);
				row.addView(createTitleView());
				row.addView(createTextView());
				row.addView(createTitleView());
				view = row;
			}
			LinearLayout row = (LinearLayout)view;
			((TextView)row.getChildAt(0)).setText(convert(event.getTitle()));
			((TextView)row.getChildAt(1)).setText(convert(event.getText()));

            // Shows "from - to", or only the from date when both are equal.
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, CalendarPage.this.getLocale());
            String text = df.format(event.getFrom());
            if (!event.getFrom().equals(event.getTo()))
            {
                text += " - " + df.format(event.getTo());
            }
			((TextView)row.getChildAt(2)).setText(text);
			return view;
		}

		@Override
		protected void onItemClick(Event event)
		{
            // Opens the full text of the tapped event.
            CalendarPage.this.setPage(new EventPage(getContext(), event));
        }
    }

    /**
     * Shows one event, with its title in the toolbar and its text read as HTML in a scrolling
     * view.
     */
    private class EventPage extends AbstractPage
    {
        public EventPage(Context context, Event event)
        {
            super(context);

            addView(createToolbar(event.getTitle()));

            ScrollView scrollView = new ScrollView(getContext());
            TextView textView = new TextView(getContext());
            textView.setTextColor(getResources().getColor(R.color.detailstext));
            textView.setTextSize(16);
            int pad = scale(12);
            textView.setPadding(pad, pad, pad, pad);
            textView.setText(Html.fromHtml(event.getText()));
            scrollView.addView(textView);
            addView(scrollView);
        }
    }
}
