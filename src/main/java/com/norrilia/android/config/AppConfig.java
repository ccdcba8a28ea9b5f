/*
 * Parses an XML configuration string into settings, links, hint counts, message templates and a
 * tree of checklist templates, kept in per-instance maps and a root
 * ChecklistTemplateConfiguration. The constructor drives an XmlPullParser through
 * readConfiguration, which hands each child of the configuration root to a section reader and
 * skips unknown sections whole. Each reader loops until the END_TAG that closes its own section,
 * which works because nested elements are consumed by readText, skip or an explicit next call. The
 * debug and distribution switches are static and class-wide, and getDebugPrefix uses the debug
 * switch to choose sandbox-prefixed setting keys.
 */
package com.norrilia.android.config;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfig {

    /**
     * A null namespace makes parser.require skip the namespace check, matching the parser being
     * set up without namespace processing.
     */
    private static final String ns = null;
    /**
     * Element names the readers match; TEMPLATES means message templates at the top level but a
     * language-to-id map inside checklist-templates.
     */
    public static final String CONFIGURATION = "configuration";
    public static final String SETTINGS = "settings";
    public static final String SETTING = "setting";
    public static final String LINKS = "links";
    public static final String LINK = "link";
    public static final String HINTS = "hints";
    public static final String HINT = "hint";
    public static final String CHECKLIST_TEMPLATES = "checklist-templates";
    public static final String TEMPLATES = "templates";
    public static final String TEMPLATE = "template";
    public static final String TASK = "task";
    /**
     * Prefix getDebugPrefix puts before setting keys in debug mode, so SANDBOX + CONFIG_LOCATION
     * gives the key sandbox-config-location.
     */
    public static final String SANDBOX = "sandbox-";

    /**
     * Names looked up by callers, such as CONFIG_LOCATION and CONFIG_UPDATE_INTERVAL in the
     * settings map; the parsing code here never matches elements against them.
     */
    public static final String WIZARD = "wizard";
    public static final String WIZARD_COUNTRIES = "wizard-countries";
    public static final String THEME_DEFAULT = "theme-default";
    public static final String CONFIG_CURRENT_URL = "config-current-url";
    public static final String CONFIG_LOCATION = "config-location";
    public static final String CONFIG_UPDATE_INTERVAL = "config-update-interval";
    public static final String COUNTRIES_LIST = "countries-list";
    public static final String DEFAULT_NOTIFICATIONTIME = "default-notification-time";
    public static final String RECENTLY_VISITED_FIFO = "recently-visited-fifo";
    public static final String ACTION_MENU = "action-menu";
    public static final String SYNC_REFRESH_INTERVAL = "sync-refresh-interval";
    /**
     * Fixed defaults, not read from the XML.
     */
    public static final boolean DEFAULT_DAILY_REMINDER = false;
    public static final boolean DEFAULT_MOVE_COMPLETED = true;
    public static final String AUTOCOMPLETE_WAIT = "tasks-autocomplete-wait";
    public static final String AUTOCOMPLETE_CHARS = "tasks-autocomplete-chars";
    public static final String GOOGLE_ANALYTICS_ACCOUNT = "google-analytics-account";
    public static final String FEEDBACK_COUNTER = "feedback-counter";

    public static final String API_PREFIX = "api-prefix";
    public static final String API_TIMEOUT = "api-timeout";
    public static final String API_CLIENT_ID = "api-client-id";
    public static final String FACEBOOK_APP_ID = "facebook-app-id";

    public static final String SHARE = "share";
    public static final String TERMS = "terms";
    public static final String FAQ = "faq";
    public static final String SEND_FEEDBACK = "send-feedback";
    public static final String REPORT_ISSUE = "report-issue";
    public static final String REPORT_BUG = "report-bug";
    public static final String FEATURE_REQUEST = "feature-request";
    public static final String MY_ACCOUNT = "my-account";
    public static final String ATTACH_VIEWER = "attachViewer";
    public static final String VIDEO_TUTORIAL = "video-tutorial";

    public static final String ATTACHMENT_MAX_SIZE = "attachments-max-size";

    /**
     * Class-wide switches; nothing in this class assigns them after initialization, so every
     * AppConfig instance reports the same values.
     */
    private static boolean isDebug = false;
    private static boolean isGooglePlayDistribution = true;

    public static boolean isDebug(){
        return isDebug;
    }

    public static boolean isGooglePlayDistribution(){
        return isGooglePlayDistribution;
    }

    /**
     * Filled by readSettings from each setting's name attribute and text; a repeated name keeps
     * the last value.
     */
    Map<String, String> settings = new HashMap<String, String>();

    /**
     * Filled by readLinks from each link's name attribute and text; a repeated name keeps the last
     * URL.
     */
    Map<String, String> links = new HashMap<String, String>();

    /**
     * Unnamed root node; each top-level task element becomes one of its subtasks.
     */
    ChecklistTemplateConfiguration checklistTemplates = new ChecklistTemplateConfiguration();

    /**
     * Hint key attribute to its parsed count.
     */
    Map<String, Integer> hints = new HashMap<String, Integer>();

    /**
     * Template name attribute to its TemplateConfiguration; a repeated name keeps the last one.
     */
    Map<String, TemplateConfiguration> templates = new HashMap<String, TemplateConfiguration>();

    public AppConfig( String xmlConfig ) throws Exception {

        try
        {
            XmlPullParser parser;
            parser = Xml.newPullParser();
            parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
            parser.setInput( new StringReader( xmlConfig ) );
            // nextTag moves past the document start to the first element, which readConfiguration
            // then requires to be configuration.
            parser.nextTag();
            readConfiguration( parser );
        }
        catch( Exception e )
        {
            // Every failure, including a bad hint count or a null xmlConfig rejected by
            // StringReader, is rethrown as a plain Exception carrying only the cause's message.
            throw new Exception( "Could not parse AppConfig:" + e.getMessage() );
        }
    }

    private void readConfiguration( XmlPullParser parser ) throws XmlPullParserException, IOException {
        // The loop stops at the first END_TAG it meets at this level, the closing configuration
        // tag, because each section reader returns positioned on its own end tag and skip on the
        // matching one.
        parser.require( XmlPullParser.START_TAG, ns, CONFIGURATION );
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }
            String name = parser.getName();
            if( name.equals( SETTINGS ) )
            {
                readSettings( parser );
            }
            else if( name.equals( LINKS ) )
            {
                readLinks( parser );
            }
            else if( name.equals( CHECKLIST_TEMPLATES ) )
            {
                // The root node is passed in so top-level task elements attach directly beneath
                // it; this reader calls no require, so it accepts whatever element it was invoked
                // on.
                readChecklistTemplates( parser, getChecklistTemplates() );
            }
            else if( name.equals( HINTS ) )
            {
                readHints( parser );
            }
            else if( name.equals( TEMPLATES ) )
            {
                readTemplates( parser );
            }
            else
            {
                // Unknown sections are consumed with all their children, so the loop resumes at
                // their next sibling.
                skip( parser );
            }
        }
    }

    private void readSettings( XmlPullParser parser ) throws IOException, XmlPullParserException {
        parser.require( XmlPullParser.START_TAG, ns, SETTINGS );
        String tag;
        String value;
        String settingName;

        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }
            tag = parser.getName();

            if( SETTING.equals( tag ) )
            {
                // A setting without a name attribute gets a null name, and HashMap accepts it as a
                // key.
                settingName = parser.getAttributeValue( null, "name" );
                // readText leaves the parser on the setting's end tag, so the loop's next call
                // reaches the following sibling.
                value = readText( parser );
                getSettings().put( settingName, value );
            }
        }
    }

    private void readLinks( XmlPullParser parser ) throws IOException, XmlPullParserException {
        parser.require( XmlPullParser.START_TAG, ns, LINKS );
        String tag;
        String link;
        String url;

        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }
            tag = parser.getName();
            if( LINK.equals( tag ) )
            {
                link = parser.getAttributeValue( null, "name" );
                url = readText( parser );
                getLinks().put( link, url );
            }
        }
    }

    /**
     * Recurses once per task element: the inner call reads that task's children up to the task's
     * own END_TAG, and only then is the finished task added to its parent, so the tree mirrors the
     * XML nesting. Example: a task A holding tasks B and C yields root → A → [B, C], with B before
     * C.
     */
    private void readChecklistTemplates( XmlPullParser parser, ChecklistTemplateConfiguration parent ) throws IOException, XmlPullParserException {
        String tag;
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }
            tag = parser.getName();

            // Starts by looking for the task tag
            if( TASK.equals( tag ) )
            {
                // Attributes are kept as raw strings; absent ones are null.
                String name = parser.getAttributeValue( null, "name" );
                String sync = parser.getAttributeValue( null, "sync" );
                String notes = parser.getAttributeValue( null, "notes" );
                String important = parser.getAttributeValue( null, "important" );
                String dueDateDays = parser.getAttributeValue( null, "dueDate-days" );
                String status = parser.getAttributeValue( null, "status" );
                ChecklistTemplateConfiguration task = new ChecklistTemplateConfiguration( name, sync,
                        notes, important, dueDateDays, status );
                readChecklistTemplates( parser, task );
                parent.getSubTasks().add( task );
            }
            else if( TEMPLATES.equals( tag ) )
            {
                // Keyed by language; a repeated lang overwrites the earlier id.
                String ids = parser.getAttributeValue( null, "id" );
                String lang = parser.getAttributeValue( null, "lang" );
                parent.getTemplates().put( lang, ids );
                // One next call steps onto the end tag of a templates element that has no content,
                // after which the loop continues with its sibling.
                parser.next();
            }
        }
    }

    private void readHints( XmlPullParser parser ) throws IOException, XmlPullParserException {
        parser.require( XmlPullParser.START_TAG, ns, HINTS );
        String tag;
        String key;
        String sCount;
        Integer count;
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }
            tag = parser.getName();

            if( HINT.equals( tag ) )
            {
                key = parser.getAttributeValue( null, "key" );
                sCount = parser.getAttributeValue( null, "count" );
                // parseInt throws NumberFormatException when count is absent or not a whole
                // number, which aborts the whole parse through the constructor's catch.
                count = Integer.parseInt( sCount );
                getHints().put( key, count );
                // Steps onto the end tag of a hint that has no content.
                parser.next();
            }
        }
    }

    private void readTemplates( XmlPullParser parser ) throws IOException, XmlPullParserException {
        parser.require( XmlPullParser.START_TAG, ns, TEMPLATES );
        String tag;
        String name;
        String to;
        String subject;
        String body;
        String url;
        String templateTag;
        TemplateConfiguration template;
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }
            tag = parser.getName();

            if( TEMPLATE.equals( tag ) )
            {
                name = parser.getAttributeValue( null, "name" );
                to = parser.getAttributeValue( null, "to" );
                subject = parser.getAttributeValue( null, "subject" );
                body = parser.getAttributeValue( null, "body" );
                url = parser.getAttributeValue( null, "url" );
                templateTag = parser.getAttributeValue( null, "tag" );

                template = new TemplateConfiguration( name, to, subject, body, url, templateTag );

                getTemplates().put( name, template );

                parser.next();// Finishes the template load.
            }
        }
    }

    /**
     * Returns the element's text and leaves the parser on its end tag. For an empty element next
     * returns END_TAG at once, the result stays an empty string, and the parser already sits on
     * that end tag.
     */
    private String readText( XmlPullParser parser ) throws IOException, XmlPullParserException {
        String result = "";
        if( parser.next() == XmlPullParser.TEXT )
        {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current element and everything inside it by counting depth. Example: on
     * <a><b/></a>, the start of b raises depth to 2, its end lowers it to 1, and the end of a
     * brings it to 0, leaving the parser on that end tag. Called on anything but a START_TAG it
     * throws IllegalStateException.
     */
    private void skip( XmlPullParser parser ) throws XmlPullParserException, IOException {
        if( parser.getEventType() != XmlPullParser.START_TAG )
        {
            throw new IllegalStateException();
        }
        int depth = 1;
        while( depth != 0 )
        {
            switch( parser.next() )
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * The getters return the field's own map, so a caller's changes alter this configuration; the
     * setters replace the map outright.
     */
    public Map<String, String> getSettings(){
        return settings;
    }

    public void setSettings( Map<String, String> settings ){
        this.settings = settings;
    }

    public Map<String, String> getLinks(){
        return links;
    }

    public void setLinks( Map<String, String> links ){
        this.links = links;
    }

    public ChecklistTemplateConfiguration getChecklistTemplates(){
        return checklistTemplates;
    }

    public void setChecklistTemplates( ChecklistTemplateConfiguration checklistTemplates ){
        this.checklistTemplates = checklistTemplates;
    }

    public Map<String, Integer> getHints(){
        return hints;
    }

    public void setHints( Map<String, Integer> hints ){
        this.hints = hints;
    }

    public Map<String, TemplateConfiguration> getTemplates(){
        return templates;
    }

    public void setTemplates( Map<String, TemplateConfiguration> templates ){
        this.templates = templates;
    }

    /**
     * Outside debug this is an empty string, so keys are used as written.
     */
    public String getDebugPrefix(){
        return( isDebug() ? SANDBOX : "" );
    }

    /**
     * Returns null both for an absent key and when settings has been set to null.
     */
    public String getSetting( String key ){
        return( settings == null ? null : settings.get( key ) );
    }
}
