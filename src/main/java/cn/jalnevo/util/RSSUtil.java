/*
 * Parses an Atom-style feed string into News objects and reformats each publish time for display.
 * A single pull-parser pass walks the events. A start entry tag opens a new News, and the id,
 * title, published and link tags inside it fill its fields. The matching end tag appends that News
 * to the result. Tags met while no entry is open, such as feed-level id or title, are ignored. A
 * null input yields an empty list, and any XML or date-parse error is thrown to the caller and
 * discards the entries read so far.
 */
package cn.jalnevo.util;

import android.content.Context;
import android.util.Xml;

import cn.jalnevo.R;
import cn.jalnevo.entity.News;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RSSUtil {
    // tag
    private static final String TAG_ENTRY = "entry";
    private static final String TAG_ID = "id";
    private static final String TAG_TITLE = "title";
    private static final String TAG_PUBLISHED = "published";
    private static final String TAG_LINK = "link";
    // attribute
    private static final String ATTRIBUTE_HREF = "href";
    // time zone
    private static final String STANDARD_TIME_ZONE = "GMT";

    public static List<News> parseRssNews(Context context, String rss) throws XmlPullParserException, IOException, ParseException {
        List<News> newsList = new ArrayList<News>();

        if (rss != null) {
            // Feed times are read with the resource pattern in GMT and written with a second
            // pattern in the device's zone, so 09:00 in the feed shows as 18:00 on a device set to
            // GMT+9.
            SimpleDateFormat parser = new SimpleDateFormat(context.getString(R.string.parser_news_date), Locale.getDefault());
            parser.setTimeZone(TimeZone.getTimeZone(STANDARD_TIME_ZONE));
            SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.formatter_news_date), Locale.getDefault());
            formatter.setTimeZone(TimeZone.getDefault());

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(new StringReader(rss));
            int eventType = xmlPullParser.getEventType();

            // Null between entries; this is what keeps tags outside an entry from being applied to
            // any News.
            News newsEntity = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String tag = xmlPullParser.getName();

                        if (tag.equals(TAG_ENTRY)) {
                            newsEntity = new News();
                        } else if (newsEntity != null) {
                            if (tag.equals(TAG_ID)) {
                                // nextText reads the element's text and leaves the parser on that
                                // element's end tag, so the next() at the bottom of the loop moves
                                // past it.
                                newsEntity.setId(xmlPullParser.nextText());
                            } else if (tag.equals(TAG_TITLE)) {
                                newsEntity.setTitle(xmlPullParser.nextText());
                            } else if (tag.equals(TAG_PUBLISHED)) {
                                Date published = parser.parse(xmlPullParser.nextText());
                                String formattedPublished = formatter.format(published);
                                newsEntity.setPublished(formattedPublished);
                            } else if (tag.equals(TAG_LINK)) {
                                // Takes the first href attribute of the link tag; if an entry has
                                // several link tags, the last one processed wins.
                                for (int count = 0; count < xmlPullParser.getAttributeCount(); count++) {
                                    if (xmlPullParser.getAttributeName(count).equals(ATTRIBUTE_HREF)) {
                                        newsEntity.setLink(xmlPullParser.getAttributeValue(count));
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        String tag = xmlPullParser.getName();
                        if (tag.equals(TAG_ENTRY)) {
                            // The entry is added only when its end tag is reached, then cleared so
                            // following tags are not written into it.
                            newsList.add(newsEntity);
                            newsEntity = null;
                        }
                        break;
                    }
                }
                eventType = xmlPullParser.next();
            }
        }
        return newsList;
    }
}
