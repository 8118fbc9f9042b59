/*
 * Robolectric tests that run FeedJobService, MainActivity, Feed and StoreLogic against replies
 * written as files into a temporary folder that Web.serve is pointed at, each file path named as
 * host plus path. Job and screen tests write replies with put, feed or copy, run the work through
 * Start.job or a Robolectric activity, wait with Start.settle, then read the notification shadow,
 * the cache file or the list's item views. The later tests call Feed's parsing, time, translation,
 * card and player helpers directly with small hand-written inputs. serve runs before each test, so
 * no replies or notifications carry over between tests.
 */
package com.ixtetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each job through the app's own classes on the web stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit makes a fresh folder for each test, so a reply written by one test is never served to
     * another.
     */
    @Rule public TemporaryFolder site = new TemporaryFolder();
    Application app;
    NotificationManager nm;
    /**
     * STORE is the path the league store reply is written under; R_IMG prefixes every card image
     * link, so expected "u", "bg", "cl" and "fl" values are built by joining it to a file name.
     */
    static final String STORE = "cards-worker.example/api/b/YOUR_BIN_ID", R_IMG = "https://images-v2.renderz.app/";

    @Before public void serve() throws Exception {
        Web.serve(site.getRoot().getPath());
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // post links its photo at pbs.twimg.com/media/P with a query string; this copy puts a
        // sample image at that path so photo posts can be fetched and cached inline.
        copy("pbs.twimg.com/media/GfIcon01", "pbs.twimg.com/media/P");
    }

    // ---------- jobs ----------

    @Test public void jobCachesNewsWithPhotosAndArabicAndNotifiesThem() throws Exception {
        // Post 2 has no photo, and the cache length of 2 shows it is left out; the second cached
        // entry is post 3, whose photo is stored as a base64 JPEG data URI.
        feed(post(1, "5m", "First leak of the week", true), post(2, "1h", "A post with no photo", false),
                post(3, "2h", "Second leak of the week", true));
        Start.job();
        JSONArray f = cached();
        assertEquals(2, f.length());
        assertEquals("ترجمة First leak of the week", f.getJSONObject(0).getString("ar"));
        assertTrue(f.getJSONObject(1).getString("photo").startsWith("data:image/jpeg;base64,"));
        // One notification per cached post, each under the hash of the post id, so post 3 is read
        // back at "x3".hashCode().
        assertEquals(2, shadowOf(nm).size());
        assertEquals("ترجمة Second leak of the week", title(shadowOf(nm).getNotification("x3".hashCode())));
    }

    @Test public void screenShowsTheCachedNewsOpensTheirLinkAndRefreshes() throws Exception {
        // The date text is in absolute form; news() shows the English title, a newline, then
        // dateText, which is expected to equal Feed.absoluteDate of that text.
        feed(post(1, "Dec 1, 2026", "First leak of the week", true));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // onCreate's Feed.schedule has registered the periodic job, so the first pending job
        // carries id 4711 and FeedJobService as its service.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(4711, job.getId());
        assertEquals(FeedJobService.class.getName(), job.getService().getClassName());
        View v = a.list.getChildAt(0);
        assertEquals("ترجمة First leak of the week", Start.text(v, R.id.title));
        assertEquals("First leak of the week\n" + Feed.absoluteDate("Dec 1, 2026"), Start.text(v, R.id.text));
        // The item image is the cached photo decoded by img; the sample photo decodes to 160
        // pixels wide.
        assertEquals(160, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.img)).getDrawable()).getBitmap().getWidth());
        v.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://x.com/example_feed/status/1", open.getDataString());
        assertEquals(0, shadowOf(nm).size()); // the automatic run in the app is silent

        // feed() with no posts serves only the header; refresh redraws news from the cache before
        // the manual run, so the one old item stays and the status shows the no-new-posts message.
        feed();
        a.findViewById(R.id.refresh).performClick();
        Start.settle();
        assertEquals("مفيش بوستات جديدة من المصدر", a.status.getText().toString());
        assertEquals(1, a.list.getChildCount());
    }

    @Test public void fiveNewPostsGiveThreeNotificationsAndASummaryThatOpenTheNews() throws Exception {
        // The first text is long; the notification title below holds only its opening words after
        // the translation prefix, so a long post is cut before it becomes a title.
        feed(post(1, "1m", "Leak: the winter event brings twelve new Icon cards and a free pack for every player", true),
                post(2, "2m", "Second leak", true), post(3, "3m", "Third leak", true),
                post(4, "4m", "Fourth leak", true), post(5, "5m", "Fifth leak", true));
        Start.job();
        // Four notifications: three single posts and the summary at id 99, whose title counts the
        // remaining two.
        assertEquals(4, shadowOf(nm).size());
        assertEquals("ترجمة Leak: the winter event brings twelve new Icon cards and a free",
                title(shadowOf(nm).getNotification("x1".hashCode())));
        Notification sum = shadowOf(nm).getNotification(99);
        assertEquals("2 أخبار جداد على EL KATEBA", title(sum));
        // The summary opens MainActivity with "open" set to "leaks"; open() treats any value other
        // than league as news.
        Intent open = shadowOf(sum.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("leaks", open.getStringExtra("open"));

        // Clearing the shade and aging the cache lets the next automatic job fetch the same five
        // posts again; none of them is posted a second time.
        nm.cancelAll();
        age();
        Start.job();
        assertEquals(0, shadowOf(nm).size()); // announced ids are kept in "notified"
    }

    @Test public void aChangedLeagueStorePostsOnceAndItsNotificationOpensTheLeague() throws Exception {
        // Round 1 is wrapped in record and metadata, the shape leagueSig reduces to the record;
        // this first signature only becomes the baseline, and round 2 then gives a new one and the
        // notification at 202.
        put(STORE, "{\"record\":{\"round\":1},\"metadata\":{\"at\":1}}");
        Start.job();
        assertNull(shadowOf(nm).getNotification(202)); // the first reply is the baseline
        put(STORE, "{\"record\":{\"round\":2},\"metadata\":{\"at\":2}}");
        Start.job();
        Notification n = shadowOf(nm).getNotification(202);
        assertEquals("تحديث في الدوري", title(n));
        nm.cancelAll();
        // Only metadata changes here, so leagueSig gives the same signature as round 2 and nothing
        // is posted.
        put(STORE, "{\"record\":{\"round\":2},\"metadata\":{\"at\":3}}");
        Start.job();
        assertEquals(0, shadowOf(nm).size()); // the same record under new metadata

        // The saved intent carries "open" set to league, so onCreate's open() shows the league
        // section; pretty() indents by two spaces, writing the key as "round" followed by a colon
        // and one space.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        Start.settle();
        assertEquals("league", a.sec);
        assertTrue(Start.text(a.list.getChildAt(0), R.id.text).contains("\"round\": 2"));
    }

    @Test public void switchesOnTheScreenKeepTheirCategoryFromTheJob() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle();
        // Both switches start checked because the "ek" value for an absent key defaults to true;
        // each click flips one off and writes its notif_ key at once.
        CheckBox news = a.findViewById(R.id.notif_news), league = a.findViewById(R.id.notif_league);
        assertTrue(news.isChecked() && league.isChecked());
        news.performClick();
        league.performClick();
        assertFalse(app.getSharedPreferences("ek", Context.MODE_PRIVATE).getBoolean("notif_league", true));
        // With both switches off the job posts nothing; news is then turned back on, a newer post
        // served and the cache aged, and only the new post is announced, so post 1, seen while
        // notifications were off, is not announced later.
        feed(post(1, "1m", "First leak of the week", true));
        Start.job();
        assertEquals(0, shadowOf(nm).size());
        news.performClick();
        feed(post(2, "1m", "Second leak of the week", true), post(1, "1m", "First leak of the week", true));
        age();
        Start.job();
        assertEquals("ترجمة Second leak of the week", title(shadowOf(nm).getAllNotifications().get(0)));
        assertEquals(1, shadowOf(nm).size());
    }

    @Test public void leagueSectionWithoutDataShowsAMessage() throws Exception {
        // setup runs the silent automatic feed run; newIntent goes through onNewIntent and open().
        // No store file is served, so the league section shows no_league.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Start.settle();
        c.newIntent(new Intent().putExtra("open", "league"));
        Start.settle();
        assertEquals(app.getString(R.string.no_league), c.get().status.getText().toString());
        // "leaks" switches to news without settling, since section() sets sec before any work
        // starts.
        c.newIntent(new Intent().putExtra("open", "leaks"));
        assertEquals("news", c.get().sec);
    }

    @Test public void cardsComePageByPageFromTheApi() throws Exception {
        MainActivity a = cardsPage1();
        assertEquals(View.VISIBLE, a.pager.getVisibility());
        View v = a.list.getChildAt(0);
        assertEquals("Omar · 91 · CAM", Start.text(v, R.id.title));
        assertEquals("PAC 90  SHO 80", Start.text(v, R.id.text));
        // Composed card images are 320 pixels wide, the width assertPixel also checks.
        assertEquals(320, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.img)).getDrawable()).getBitmap().getWidth());
        a.findViewById(R.id.next).performClick();
        Start.settle();
        assertEquals("Karim · 88 · CB", Start.text(a.list.getChildAt(0), R.id.title));
        // Page 3 has no reply file, so cardsJson gives no cards and the status shows no_cards.
        a.findViewById(R.id.next).performClick();
        Start.settle();
        assertEquals(app.getString(R.string.no_cards), a.status.getText().toString());
    }

    @Test public void aCardTapShowsItsPlayer() throws Exception {
        // ks lists SHO before PAC and the expected text keeps that order; tr and ps are joined
        // with the Arabic comma, a plain string as is and an object as n, a space, then l.
        put("cards-worker.example/api/player", "{\"full\":\"Omar Hassan\",\"ovr\":\"91\",\"pos\":\"CAM\","
                + "\"PAC\":\"90\",\"SHO\":\"80\",\"ks\":\"SHO,PAC\",\"tr\":[\"Finesse\"],\"ps\":[{\"n\":\"Technical\",\"l\":\"2\"}]}");
        MainActivity a = cardsPage1();
        // Ali has no "pu", so player gets an empty link, playerJson returns empty and no_player is
        // shown.
        a.list.getChildAt(1).performClick(); // no "pu"
        Start.settle();
        assertEquals(app.getString(R.string.no_player), a.status.getText().toString());
        a.list.getChildAt(0).performClick();
        Start.settle();
        // Labels whose key has no value, such as nat and prog, are left out of the text.
        assertEquals("الاسم الكامل: Omar Hassan\nOVR: 91\nالمركز: CAM\nالإحصائيات: SHO 80  PAC 90\n"
                + "السمات: Finesse\nأساليب اللعب (المستوى): Technical 2", Start.text(a.list.getChildAt(0), R.id.text));
    }

    // ---------- rules ----------

    @Test public void parseFeedCleansCutsSkipsAndStopsAtSix() throws Exception {
        // Link markup, the handle, the hashtag, the t.co link and the "source:" line are removed,
        // and what remains is split into title and body, with orig joining them by a space.
        StringBuilder md = new StringBuilder(post(1, "5m", "[Winter event](https://x.com/i/1) leak: twelve new Icon cards "
                + "arrive on Friday with boosted stats, new skill moves and a free pack @someone #FCMobile "
                + "https://t.co/abc\nsource: somewhere", true));
        // Post 2 has no photo and post 3 only "ok!"; both are dropped, so ids go x1, x4 and so on,
        // and the result stops at six entries, x8, though ten posts are given.
        md.append(post(2, "1h", "A post with no photo", false)).append(post(3, "1h", "ok!", true));
        for (int i = 4; i <= 10; i++) md.append(post(i, "1h", "Leak number " + i, true));
        JSONArray f = Feed.parseFeed(md.toString());
        assertEquals(6, f.length());
        JSONObject o = f.getJSONObject(0);
        assertEquals("Winter event leak: twelve new Icon cards arrive on Friday with boosted stats, new skill", o.getString("title"));
        assertEquals("moves and a free pack", o.getString("body"));
        assertEquals(o.getString("title") + " " + o.getString("body"), o.getString("orig"));
        assertEquals("https://x.com/example_feed/status/1", o.getString("link"));
        assertEquals("x1", o.getString("id"));
        assertEquals("x4", f.getJSONObject(1).getString("id"));
        assertEquals("x8", f.getJSONObject(5).getString("id"));
    }

    @Test public void postTimeReadsRelativeAndAbsoluteForms() {
        long now = System.currentTimeMillis();
        // Relative forms count back from the current time, with 2 s slack because postTime reads
        // the clock itself.
        assertEquals(now - 5 * 60000L, Feed.postTime("5m"), 2000);
        assertEquals(now - 3 * 86400000L, Feed.postTime("3d"), 2000);
        Calendar c = Calendar.getInstance();
        c.set(2025, Calendar.NOVEMBER, 30, 12, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        // An absolute date with a year resolves to noon local time on that day.
        assertEquals(c.getTimeInMillis(), Feed.postTime("Nov 30, 2025"));
        c.setTimeInMillis(now + 2 * 86400000L); // no year and in the future: last year's
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        String day = new SimpleDateFormat("MMM d", Locale.US).format(c.getTime());
        c.add(Calendar.YEAR, -1);
        assertEquals(c.getTimeInMillis(), Feed.postTime(day));
        // Text that is neither form, and empty text, give -1.
        assertEquals(-1, Feed.postTime("yesterday"));
        assertEquals(-1, Feed.postTime(""));
    }

    @Test public void translationFallsBackInOrderAndKeepsEarlierOnes() throws Exception {
        // A host.down file makes that host fail. With googleapis and MyMemory down the answer
        // comes from clients5, with googleapis and clients5 down from MyMemory, and with all three
        // down the result is empty.
        put("translate.googleapis.com.down", "");
        put("api.mymemory.translated.net.down", "");
        assertEquals("ترجمة hi there", Feed.translateRobust("hi there")); // clients5
        file("api.mymemory.translated.net.down").delete();
        put("clients5.google.com.down", "");
        assertEquals("ترجمة hi there", Feed.translateRobust("hi there")); // MyMemory
        put("api.mymemory.translated.net.down", "");
        assertEquals("", Feed.translateRobust("hi there"));
        // A MyMemory reply whose text is a quota warning counts as no translation.
        assertEquals("", Feed.parseMyMemory("{\"responseData\":{\"translatedText\":\"MYMEMORY WARNING: quota\"}}"));
        assertEquals("نص", Feed.parseClients5("[\"نص\"]"));

        // x1 is already cached with Arabic text, which translateNew reuses; x2 is new and, with
        // every translator down, gets an empty "ar".
        Feed.mergeCache(app, "feed", new JSONArray("[{\"id\":\"x1\",\"ar\":\"قديم\"}]"));
        JSONArray f = new JSONArray("[{\"id\":\"x1\",\"orig\":\"old\"},{\"id\":\"x2\",\"orig\":\"new\"}]");
        Feed.translateNew(app, f);
        assertEquals("قديم", f.getJSONObject(0).getString("ar"));
        assertEquals("", f.getJSONObject(1).getString("ar"));
    }

    @Test public void automaticRunsWaitOutTheGapUnlessUntranslatedOrManual() throws Exception {
        String[] translators = {"translate.googleapis.com", "clients5.google.com", "api.mymemory.translated.net"};
        for (String h : translators)
            put(h + ".down", "");
        // x.com/example_feed has no file in this test, so the feed can only come from the
        // twitter.com path.
        put("twitter.com/example_feed", post(1, "1m", "First leak of the week", true)); // the alternative URL
        run(false);
        assertEquals("", cached().getJSONObject(0).getString("ar"));
        for (String h : translators)
            file(h + ".down").delete();
        // Translators are back and the gap has not passed, yet this automatic run fetches again
        // because the cached entry has no Arabic.
        run(false);
        assertEquals("ترجمة First leak of the week", cached().getJSONObject(0).getString("ar"));
        put("twitter.com/example_feed", post(2, "1m", "Second leak", true) + post(1, "1m", "First leak of the week", true));
        // A newer post is served, but this automatic run does not fetch it while the gap holds;
        // the manual run after it does.
        run(false);
        assertEquals(1, cached().length());
        run(true);
        assertEquals(2, cached().length());
    }

    @Test public void cardsAreScrapedFromTheRenderzPageItsMarkdownOrThroughTheReader() throws Exception {
        // The opening JSON fragment ties the player page to the player_0 image, which is where the
        // first card's "pu" comes from.
        StringBuilder h = new StringBuilder("{\"url\":\"https://renderz.app/player/p0\",\"image\":\"" + R_IMG + "player_0?verify=a&amp;b\"}");
        // 27 card blocks with one repeat give 26 distinct cards, and the result is cut to 24; with
        // the repeat dropped, the second card is player_2. The alt text gives name, OVR and
        // position, with the ampersand entity decoded.
        for (int i = 0; i < 27; i++) {
            int k = i == 1 ? 0 : i; // the second card repeats the first
            h.append("<div data-player-card><img src=\"" + R_IMG + "bg_1?v=1\"><img src=\"" + R_IMG + "club_2?v=1\">")
                    .append("<img src=\"" + R_IMG + "player_" + k + "?verify=a&amp;b\" alt=\"Mo &amp; Co 9" + (k % 10)
                            + " OVR ST FC Mobile card\"><img src=\"" + R_IMG + "flags_3?v=1\">")
                    .append("<span>75</span><span>PAC</span> <span>52</span><span>SHO</span></div>");
        }
        put("renderz.app/players", h.toString());
        JSONArray a = new JSONArray(Feed.cardsJson(1));
        assertEquals(24, a.length());
        assertEquals(new JSONObject("{\"n\":\"Mo & Co\",\"o\":\"90\",\"p\":\"ST\",\"u\":\"" + R_IMG + "player_0?verify=a&b\","
                + "\"bg\":\"" + R_IMG + "bg_1?v=1\",\"cl\":\"" + R_IMG + "club_2?v=1\",\"fl\":\"" + R_IMG + "flags_3?v=1\","
                + "\"st\":{\"PAC\":\"75\",\"SHO\":\"52\"},\"pu\":\"https://renderz.app/player/p0\"}").toString(), a.getString(0));
        assertEquals(R_IMG + "player_2?verify=a&b", a.getJSONObject(1).getString("u"));

        // The site's own page fails, so page 2 comes from the reader's markdown; its two identical
        // image lines give one card holding only n, o, p and u.
        put("renderz.app.down", ""); // the site's own page fails: the reader's markdown is read
        put("renderz.app/players?page=2", "![Ali 88 OVR CB FC Mobile card](" + R_IMG + "player_m?verify=1)\n"
                + "![Ali 88 OVR CB FC Mobile card](" + R_IMG + "player_m?verify=1)");
        // Escaped slashes are turned back before comparing, so the check does not depend on how
        // the JSON writer escapes them.
        assertEquals("[{\"n\":\"Ali\",\"o\":\"88\",\"p\":\"CB\",\"u\":\"" + R_IMG + "player_m?verify=1\"}]",
                Feed.cardsJson(2).replace("\\/", "/"));
    }

    @Test public void playerComesFromTheApiWithOvrAndPosElseFromItsPage() throws Exception {
        String pu = "https://renderz.app/player/omar";
        // This API reply has no "pos", so the data is read from the player's page instead.
        put("cards-worker.example/api/player", "{\"ovr\":\"91\",\"full\":\"a reply with no position\"}");
        put("renderz.app/player/omar", "<meta name=\"description\" content=\"Omar 91 OVR CAM (Icon) in FC Mobile: "
                + "PAC 88, SHO 90, PAS 93, DRI 92, DEF 45, PHY 76. 5-star skill moves, 4-star weak foot.\">"
                + "<img alt=\"Incisive Pass\" src=\"x\"><span>Level 3</span>"
                + "<span class=\"truncate text-[11px]\">Playmaker</span><span class=\"truncate text-[11px]\">Finesse Shot</span>"
                + "{height:\"5'10\\\"\",weight:\"72kg\",foot:\"Common_Right\",workRates:\"High/Medium\","
                + "firstName:\"Omar\",lastName:\"Hassan Ali\",commonName:\"\"}"
                + "\"nationality\":{\"@type\":\"Country\",\"name\":\"Egypt\"}");
        JSONObject o = new JSONObject(Feed.playerJson(pu));
        // From the description come OVR, position, the bracketed program, six stats in ks order,
        // skill moves and weak foot; the embedded object gives height, weight, the foot after its
        // Common_ prefix, work rates, and first plus last name as full; the Country object gives
        // nat; the first truncate span is smn.
        assertEquals("Omar Hassan Ali|Egypt|91|CAM|Icon|88|76|PAC,SHO,PAS,DRI,DEF,PHY|5|4|Right|5'10\"|72kg|High/Medium|Playmaker",
                String.join("|", o.getString("full"), o.getString("nat"), o.getString("ovr"), o.getString("pos"),
                        o.getString("prog"), o.getString("PAC"), o.getString("PHY"), o.getString("ks"), o.getString("sm"),
                        o.getString("wf"), o.getString("foot"), o.getString("h"), o.getString("w"), o.getString("wr"),
                        o.getString("smn")));
        assertEquals("[\"Finesse Shot\"]", o.getJSONArray("tr").toString());
        // The second truncate span becomes a trait, and the img alt with the Level span a play
        // style with its level.
        assertEquals("[{\"n\":\"Incisive Pass\",\"l\":\"3\"}]", o.getJSONArray("ps").toString());

        // A reply holding both ovr and pos is used as the API gives it; a link outside the renderz
        // player path gives empty.
        put("cards-worker.example/api/player", "{\"ovr\":\"90\",\"pos\":\"ST\",\"full\":\"From the API\"}");
        assertEquals("From the API", new JSONObject(Feed.playerJson(pu)).getString("full"));
        assertEquals("", Feed.playerJson("https://example.com/player"));
    }

    @Test public void composeCardDrawsTheLayersItHas() throws Exception {
        // With no layer the card is the dark fill; with a background and a player image path that
        // has no file, the background shows at pixel (4, 4).
        assertPixel(0xFF0C1524, Feed.composeCard(null)); // no layer: the dark fill
        copy("images-v2.renderz.app/bg_gold", "images-v2.renderz.app/bg");
        assertPixel(0xFF785A14, Feed.composeCard("{\"bg\":\"" + R_IMG + "bg\",\"u\":\"" + R_IMG + "missing\"}"));
    }

    // ---------- helpers ----------

    static void assertPixel(int rgb, String card) {
        // The card is decoded from plain base64; each of the three low bytes at shifts 0, 8 and 16
        // is compared within 12, and alpha is not compared.
        byte[] d = Base64.decode(card, Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(d, 0, d.length);
        assertEquals(320, b.getWidth());
        int p = b.getPixel(4, 4);
        for (int s = 0; s < 24; s += 8) assertEquals((rgb >> s) & 0xFF, (p >> s) & 0xFF, 12);
    }

    MainActivity cardsPage1() throws Exception {
        // Two pages of the card API at cards?page=N&ps=1; on page 1 Omar has stats and a player
        // link, Ali neither.
        put("cards-worker.example/api/cards?page=1&ps=1", "{\"cards\":[{\"n\":\"Omar\",\"o\":\"91\",\"p\":\"CAM\",\"u\":\""
                + R_IMG + "o\",\"st\":{\"PAC\":\"90\",\"SHO\":\"80\"},\"pu\":\"https://renderz.app/player/omar\"},"
                + "{\"n\":\"Ali\",\"o\":\"80\",\"p\":\"CB\"}]}");
        put("cards-worker.example/api/cards?page=2&ps=1", "{\"cards\":[{\"n\":\"Karim\",\"o\":\"88\",\"p\":\"CB\"}]}");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle();
        a.findViewById(R.id.cards).performClick();
        Start.settle();
        return a;
    }

    static String post(int id, String when, String text, boolean photo) {
        String u = "https://x.com/example_feed/status/" + id;
        // One post in the feed page's markdown shape: an empty link to the status, the handle
        // link, the time text linked to the status, the text, and, if photo is set, an image link
        // whose file serve has copied.
        return "[](" + u + ")\n\n[@example_feed](https://x.com/example_feed)\n\n[" + when + "](" + u + ")\n\n" + text + "\n\n"
                + (photo ? "[![Image 1](https://pbs.twimg.com/media/P?format=jpg&name=small)](" + u + "/photo/1)\n\n" : "");
    }

    /**
     * Posts follow a "Markdown Content:" header, all under the single x.com/example_feed path.
     */
    void feed(String... posts) throws Exception { put("x.com/example_feed", "Markdown Content:\n" + String.join("", posts)); }

    File file(String path) { return new File(site.getRoot(), path); }

    /** A file of the sample site stubs/site, copied into this test's site. */
    void copy(String from, String to) throws Exception {
        file(to).getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/site/" + from), file(to).toPath());
    }

    /**
     * Parent folders are made because paths like the store's nest several levels; UTF-8 keeps
     * Arabic replies intact.
     */
    void put(String path, String text) throws Exception {
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Feed.run works on its own thread, so run passes no callback and waits with settle before the
     * cache is read.
     */
    void run(boolean manual) throws Exception { Feed.run(app, manual, false, null); Start.settle(); }

    JSONArray cached() throws Exception { return new JSONObject(Feed.readCache(app)).getJSONArray("feed"); }

    /** Makes the cache older than the gap, so the next automatic run fetches. */
    void age() throws Exception {
        // The cache file is rewritten directly with ts 0, keeping the feed entries as they were.
        JSONObject c = new JSONObject(Feed.readCache(app)).put("ts", 0);
        Files.write(new File(app.getFilesDir(), Feed.CACHE_FILE).toPath(), c.toString().getBytes("UTF-8"));
    }

    /**
     * The title comes from the notification extras; String.valueOf turns an absent title into the
     * text "null" instead of throwing.
     */
    static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }
}
