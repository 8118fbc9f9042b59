/*
 * Fetches a social feed through a reader proxy, turns the returned markdown into news items with
 * embedded photos and Arabic translations, keeps them in a JSON file cache, and posts
 * notifications for items not announced before. run is the entry point: on a worker thread it
 * honours the cache age gap, then calls httpText, parseFeed, translateNew, mergeCache and
 * notifyNew, and finally checkStore. One cache file holds the keys "feed", "ts" and "notified",
 * written by mergeCache and notifyNew and read back by most other steps. Card and player data come
 * from an API first, with HTML or markdown scraping as fallback. composeCard layers bitmaps from a
 * small shared in-memory LRU cache into one card image.
 */
package com.ixtetor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** جلب الأخبار والكروت وتحليلها والإشعارات. */
public class Feed {

    /* عدّل القناة هنا لو بدلتها */
    static final String X_HANDLE = "example_feed";
    /**
     * Both feed URLs are built from X_HANDLE and go through the reader proxy, which answers with
     * markdown. parseFeed depends on that markdown's link format.
     */
    static final String FEED_URL = "https://r.jina.ai/https://x.com/" + X_HANDLE;
    static final String ALT_FEED_URL = "https://r.jina.ai/https://twitter.com/" + X_HANDLE;
    /**
     * Stored as every item's "source" and inserted into the notification texts.
     */
    static final String FEED_SOURCE = "EL KATEBA";
    /** الـ Worker بتاع الكروت واللاعبين. */
    static final String API_BASE = "https://cards-worker.example";
    /** The league store that checkStore watches and the screen's league section shows. */
    static final String STORE_URL = API_BASE + "/api/b/YOUR_BIN_ID";
    /**
     * The same channel id is used when creating the channel and when building notifications on API
     * 26+, so the two must stay equal.
     */
    static final String CHANNEL = "kateba_news";
    /**
     * A single JSON object in getFilesDir; keys from different writers live side by side in it.
     */
    static final String CACHE_FILE = "sync-cache.json";
    /**
     * Used only by httpGet for translation requests; httpText and fetchBitmapNet send DESKTOP_UA
     * instead.
     */
    static final String MOBILE_UA = "Mozilla/5.0 (Linux; Android 13; Pixel 7) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Mobile Safari/537.36";
    /** UA ديسكتوب للجلب من المواقع والصور. */
    static final String DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";
    static final String TAG = "IXTETOR";
    /**
     * 20 * 60 * 1000 = 1,200,000 ms. Automatic runs skip fetching while the cached "ts" is younger
     * than this.
     */
    static final long MIN_GAP_MS = 20 * 60 * 1000L;

    /* كاش صور ديكود في الذاكرة — بيمنع تكرار تحميل/تفكيك نفس الصورة (آخر ٤٠ صورة) */
    private static final java.util.LinkedHashMap<String, Bitmap> IMGS =
            new java.util.LinkedHashMap<String, Bitmap>(24, 0.75f, true) {
                // The third constructor argument true makes the map access-ordered, so get moves
                // an entry to the tail. This hook then drops the least recently used entry as soon
                // as a put makes the size 41, which keeps at most 40 bitmaps. Every access locks
                // on the map because several threads share it.
                @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, Bitmap> e) {
                    return size() > 40;
                }
            };

    /**
     * Invoked on the worker thread started by run, not on the main thread. parsedCount is the number
     * of parsed items, and msg is a user-facing Arabic message that is empty on success.
     */
    public interface Done { void onDone(boolean ok, int parsedCount, String msg); }

    /* ---------- كاش ملف JSON ---------- */
    static synchronized String readCache(Context ctx) {
        // Returns "" when the file is missing or on any error, never null, so callers test the
        // length (> 2) instead of checking for null.
        try {
            File f = new File(ctx.getFilesDir(), CACHE_FILE);
            if (!f.exists()) return "";
            // The buffer is sized from the file length cast to int, and a single read call fills
            // it.
            byte[] b = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            int n = in.read(b); in.close();
            // Only the n bytes actually read are decoded. A zero-length or unreadable file yields
            // "".
            return n > 0 ? new String(b, 0, n, "UTF-8") : "";
        } catch (Exception e) { return ""; }
    }

    /**
     * synchronized on the class, like readCache and notifyNew, so no other cache read or write
     * can interleave with its read-modify-write. Only the given key is replaced and "ts" is
     * refreshed. Other keys such as "notified" are carried over from the parsed file.
     */
    static synchronized void mergeCache(Context ctx, String key, JSONArray val) {
        try {
            JSONObject cur = new JSONObject();
            String raw = readCache(ctx);
            if (raw != null && raw.length() > 2) {
                // A corrupt cache is replaced by a fresh object instead of aborting the write.
                try { cur = new JSONObject(raw); } catch (Exception ignored) {}
            }
            cur.put(key, val);
            // This timestamp is what run compares against MIN_GAP_MS, so every merge resets the
            // refresh gap.
            cur.put("ts", System.currentTimeMillis());
            File f = new File(ctx.getFilesDir(), CACHE_FILE);
            FileOutputStream out = new FileOutputStream(f);
            out.write(cur.toString().getBytes("UTF-8")); out.close();
        } catch (Exception e) { Log.w(TAG, "cache write failed: " + e); }
    }

    /* ===== إشعارات أخبار جديدة ===== */
    static boolean notificationsAllowed(Context ctx) {
        // Any exception is treated as not allowed.
        try {
            // From API 33 the runtime POST_NOTIFICATIONS grant is required. After that the user's
            // app-level notification switch is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm != null && nm.areNotificationsEnabled();
        } catch (Exception e) { return false; }
    }

    /**
     * It is called before every batch of posts. Re-creating an existing channel id only updates
     * its name and description, so repeated calls keep the user's channel settings.
     */
    static void ensureChannel(Context ctx) {
        try {
            // Notification channels exist only from API 26; older versions need nothing here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager)
                        ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null) return;
                // الاسم والوصف عربي
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL, "أخبار EL KATEBA",
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("أول ما ينزل خبر جديد");
                nm.createNotificationChannel(ch);
            }
        } catch (Exception ignored) {}
    }

    /**
     * يقارن العناصر اللي وصلت بقايمة "اللي اتعرفت قبل كده" (notified ids).
     */
    static synchronized void notifyNew(Context ctx, JSONArray feed, boolean allowAlerts) {
        // Nothing happens on a null or empty feed, and the cache is left untouched.
        if (feed == null || feed.length() == 0) return;
        // Ids already announced are loaded from the cache's "notified" array. Lookups on this list
        // are linear.
        java.util.List<String> notified = new ArrayList<String>();
        try {
            String raw = readCache(ctx);
            if (raw != null && raw.length() > 2) {
                JSONArray n = new JSONObject(raw).optJSONArray("notified");
                if (n != null) for (int i = 0; i < n.length(); i++) notified.add(n.optString(i));
            }
        } catch (Exception ignored) {}

        java.util.List<JSONObject> fresh = new ArrayList<JSONObject>();
        for (int i = 0; i < feed.length(); i++) {
            JSONObject b = feed.optJSONObject(i);
            if (b == null) continue;
            String id = b.optString("id");
            // An item without an id cannot be recorded, so it is never announced.
            if (id.length() == 0) continue;
            if (notified.contains(id)) continue;
            // خبر لسه مفيهوش ترجمة عربية ماينفعوش إشعار عربي قبل ما نديله فرصته نترجم
            if (b.optString("ar").length() == 0) continue;
            fresh.add(b);
        }
        if (fresh.isEmpty()) return;

        // The loop that records ids below runs even when alerts are off or not permitted. Items
        // seen while silent are therefore never announced later.
        if (allowAlerts && notificationsAllowed(ctx)) {
            ensureChannel(ctx);
            // At most three individual notifications per run; any remainder gets one summary.
            int show = Math.min(fresh.size(), 3);
            for (int i = 0; i < show; i++) {
                JSONObject b = fresh.get(i);
                String ar = b.optString("ar");
                // Text over 70 chars is cut at the last space at or before index 70 if one exists
                // past index 0, otherwise at exactly 70. Example: 100 chars with the last such
                // space at 64 gives the first 64 chars, with no ellipsis.
                String small = ar.length() > 70
                        ? ar.substring(0, ar.lastIndexOf(' ', 70) > 0 ? ar.lastIndexOf(' ', 70) : 70)
                        : ar;
                // The notification id is the hash of the item id, so posting the same item again
                // replaces its notification instead of stacking.
                post(ctx, small,
                        "خبر جديد على " + FEED_SOURCE, b.optString("id").hashCode());
            }
            // Example: 5 fresh items give 3 single posts plus one summary that starts with 2. The
            // fixed id 99 makes each new summary replace the previous one.
            if (fresh.size() > show) {
                post(ctx, (fresh.size() - show) + " أخبار جداد على " + FEED_SOURCE,
                        "افتح التطبيق تشوفهم", 99);
            }
        }

        for (JSONObject b : fresh) notified.add(b.optString("id"));
        // The cache is re-read here rather than reused, so the "feed" and "ts" just written by
        // mergeCache in run are preserved and only "notified" is replaced.
        try {
            JSONArray n = new JSONArray();
            for (String id : notified) n.put(id);
            JSONObject cur = new JSONObject();
            String raw = readCache(ctx);
            if (raw != null && raw.length() > 2) {
                try { cur = new JSONObject(raw); } catch (Exception ignored) {}
            }
            cur.put("notified", n);
            File f = new File(ctx.getFilesDir(), CACHE_FILE);
            FileOutputStream out = new FileOutputStream(f);
            out.write(cur.toString().getBytes("UTF-8")); out.close();
        } catch (Exception e) { Log.w(TAG, "notified write failed: " + e); }
    }

    /**
     * Plain news posts use the "news" category, so they are governed by the notif_news preference.
     */
    private static void post(Context ctx, String title, String text, int id) {
        post(ctx, title, text, id, "news");
    }

    private static void post(Context ctx, String title, String text, int id, String cat) {
        // كل فئة ليها إعداد منفصل notif_<cat> — لو مقفول الإشعار مش بيتبعت
        try {
            // Each category has its own switch notif_<cat> in the "ek" preferences, defaulting to
            // on.
            if (!ctx.getSharedPreferences("ek", Context.MODE_PRIVATE).getBoolean("notif_" + cat, true)) return;
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Intent it = new Intent(ctx, MainActivity.class);
            // news وأي فئة تانية بتفتح قسم التسريبات
            it.putExtra("open", cat.equals("q") ? "questions"
                    : cat.equals("league") ? "league" : "leaks");
            // NEW_TASK is needed because ctx may not be an Activity, for example when running from
            // the job. CLEAR_TOP brings an existing MainActivity forward with the new extra.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The notification id doubles as the request code, so each notification keeps its own
            // PendingIntent. With UPDATE_CURRENT, a shared code would overwrite the "open" extra
            // of an earlier one. FLAG_IMMUTABLE exists from API 23.
            PendingIntent pi = PendingIntent.getActivity(ctx, id, it,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            // The channel-aware builder constructor exists only from API 26.
            Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, CHANNEL)
                    : new Notification.Builder(ctx);
            nb.setContentTitle(title)
              .setContentText(text)
              .setSmallIcon(android.R.drawable.stat_notify_sync)
              .setAutoCancel(true)
              .setContentIntent(pi);
            // Posting with an id already shown replaces that notification.
            nm.notify(id, nb.build());
        } catch (Exception e) { Log.w(TAG, "notify failed: " + e); }
    }

    /* ===== فحص تحديثات الدوري ===== */
    static void checkStore(Context ctx) {
        // A change is detected by comparing StoreLogic.leagueSig of the response with the
        // signature stored under "league_sig".
        try {
            SharedPreferences sp = ctx.getSharedPreferences("ek", Context.MODE_PRIVATE);
            if (!sp.getBoolean("notif_league", true)) return;
            if (!notificationsAllowed(ctx)) return;
            String resp = httpText(STORE_URL);
            // httpText returns "" on failure, so any reply shorter than 10 chars is treated as no
            // data.
            if (resp == null || resp.length() < 10) return;
            String sig = StoreLogic.leagueSig(resp);
            String prev = sp.getString("league_sig", "");
            // The first successful check only stores a baseline, with no notification. Later
            // differences post under fixed id 202 and store the new signature, so each change
            // is announced once.
            if (prev.length() == 0) sp.edit().putString("league_sig", sig).apply();
            else if (!prev.equals(sig)) {
                post(ctx, "تحديث في الدوري",
                        "في جديد في مباريات الدوري والبطولة", 202, "league");
                sp.edit().putString("league_sig", sig).apply();
            }
        } catch (Exception e) { Log.w(TAG, "store check failed: " + e); }
    }

    /* ===== الكروت ===== */
    /** أول رابط صورة مطابق لـ regex (لعناصر زي bg_ / club_ / flags_). */
    static String firstUrl(String html, String regex) {
        // Returns the whole first match with &amp; turned into &, or "" when nothing matches or
        // the regex is invalid.
        try {
            Matcher u = Pattern.compile(regex).matcher(html);
            if (u.find()) return u.group().replace("&amp;", "&");
        } catch (Exception ignored) {}
        return "";
    }

    /* ===== تركيب الكارت: دمج كل عناصر اللاعب لصورة واحدة ===== */
    /** صورة من كاش الذاكرة، أو من الشبكة وبعدين تتحط في الكاش. */
    static Bitmap fetchBitmap(String url) {
        // The lock is held only for the lookup and the insert, not during the network fetch. Two
        // threads asking for the same URL can both download it, and the later put wins. Failed
        // fetches are not cached, so they are retried next time.
        if (url == null || url.length() == 0) return null;
        synchronized (IMGS) { Bitmap c = IMGS.get(url); if (c != null) return c; }
        Bitmap b = fetchBitmapNet(url);
        if (b != null) synchronized (IMGS) { IMGS.put(url, b); }
        return b;
    }

    /**
     * The whole body is buffered, then decoded. The result is null on any network error, HTTP
     * error, or data BitmapFactory cannot decode. Timeouts are 8 s to connect and 12 s to read.
     */
    static Bitmap fetchBitmapNet(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setRequestProperty("User-Agent", DESKTOP_UA);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            byte[] data = bos.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    /** يجمع كل عناصر اللاعب لصورة واحدة ويرجعها base64 JPEG. */
    static String composeCard(String json) {
        // A null json becomes an empty object, so every layer is missing and only the dark fill is
        // drawn. Each missing image is skipped on its own. The result is bare base64 JPEG without
        // a data: prefix, or "" on failure.
        try {
            JSONObject o = new JSONObject(json == null ? "{}" : json);
            // الطبقات: الخلفية، اللاعب، النادي، العلم.
            Bitmap bg = fetchBitmap(o.optString("bg"));
            Bitmap player = fetchBitmap(o.optString("u"));
            Bitmap club = fetchBitmap(o.optString("cl"));
            Bitmap flag = fetchBitmap(o.optString("fl"));

            // كانفس ٣٢٠×٣٢٠
            int W = 320, H = 320;
            Bitmap cv = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(cv);
            Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
            pp.setFilterBitmap(true);
            c.drawColor(0xFF0C1524); // خلفية داكنة
            // A null source rect uses the whole bitmap, so background and player are stretched to
            // the full 320×320 whatever their aspect ratio.
            if (bg != null) c.drawBitmap(bg, null, new Rect(0, 0, W, H), pp);
            if (player != null) c.drawBitmap(player, null, new Rect(0, 0, W, H), pp);

            // نصوص بحد داكن عشان تبقى مقروءة على صورة اللاعب.
            Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
            txt.setFakeBoldText(true);
            txt.setStrokeWidth(3f);
            txt.setStrokeCap(Paint.Cap.ROUND);
            txt.setStrokeJoin(Paint.Join.ROUND);
            // OVR / POSITION — فوق على الشمال بحد داكن
            txt.setColor(0xFFF7C948); txt.setStyle(Paint.Style.STROKE); txt.setStrokeWidth(3f);
            txt.setColor(0xFF140C04); txt.setTextSize(46f);
            // Each text is drawn twice at the same baseline: a dark STROKE pass, then a FILL pass
            // on top, giving an outline. The OVR value sits at x 76, baseline y 71, left-aligned.
            c.drawText(o.optString("o", ""), 76f, 71f, txt);
            txt.setStyle(Paint.Style.FILL); txt.setColor(0xFFF7C948);
            c.drawText(o.optString("o", ""), 76f, 71f, txt);
            txt.setTextSize(27f); txt.setStyle(Paint.Style.STROKE); txt.setColor(0xFF140C04);
            // The position text, smaller at 27px, is placed below the OVR value.
            c.drawText(o.optString("p", ""), 92f, 100f, txt);
            txt.setStyle(Paint.Style.FILL); txt.setColor(0xFFF2F6FF);
            c.drawText(o.optString("p", ""), 92f, 100f, txt);
            // الاسم تحت اللاعب، بيصغر حسب الطول عشان مايخرجش برة الكارت.
            String name = o.optString("n", "").toUpperCase();
            txt.setTextAlign(Paint.Align.CENTER);
            float fs = 24f; txt.setTextSize(fs);
            // The size starts at 24 and drops by 1 until the name fits 80% of the width (256px) or
            // 15 is reached. Text width scales with size, so a name measuring 300px at 24 fits at
            // about 20. At 15 the loop stops even if the name is still wider.
            while (fs > 15f && txt.measureText(name) > W * 0.80f) { fs -= 1f; txt.setTextSize(fs); }
            // حد داكن الأول وبعدين النص فوقه.
            txt.setStyle(Paint.Style.STROKE); txt.setStrokeWidth(3.5f); txt.setColor(0xFF140C04);
            c.drawText(name, W / 2f, 226f, txt);
            txt.setStyle(Paint.Style.FILL); txt.setColor(0xFFF7C948);
            c.drawText(name, W / 2f, 226f, txt);
            // Restores the default alignment after the centered name.
            txt.setTextAlign(Paint.Align.LEFT);

            // العلم والنادي تحت الاسم.
            if (flag != null) c.drawBitmap(flag, null, new Rect(126, 236, 156, 254), pp);
            if (club != null) c.drawBitmap(club, null, new Rect(164, 232, 190, 258), pp);

            // بادج الأيقونة (لو النوع Icon) فوق اليمين
            if ("Icon".equalsIgnoreCase(o.optString("t", ""))) {
                Paint bg2 = new Paint(Paint.ANTI_ALIAS_FLAG); bg2.setColor(0xFFF7C948);
                RectF bb = new RectF(232, 12, 308, 38);
                c.drawRoundRect(bb, 13, 13, bg2);
                Paint bt = new Paint(Paint.ANTI_ALIAS_FLAG); bt.setColor(0xFF0C1524); bt.setTextSize(16f);
                bt.setFakeBoldText(true); bt.setTextAlign(Paint.Align.CENTER);
                // drawText's y is the baseline, so shifting the center down by 6 puts the 16px
                // text roughly in the middle of the pill.
                c.drawText("ICON", bb.centerX(), bb.centerY() + 6f, bt);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG quality 78. NO_WRAP keeps the base64 on a single line.
            cv.compress(Bitmap.CompressFormat.JPEG, 78, bos);
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) { Log.w(TAG, "compose failed: " + e); }
        return "";
    }

    /* ===== الكروت من الـ API ===== */
    /** كروت الصفحة الواحدة من الـ Worker. */
    static String apiCards(int page) {
        // Responses shorter than 20 chars or not starting with '{' count as no data. The result is
        // the "cards" array as a JSON string, or "" when it is absent or empty.
        try {
            String raw = httpText(API_BASE + "/api/cards?page=" + page + "&ps=1");
            if (raw == null || raw.length() < 20 || raw.charAt(0) != '{') return "";
            JSONArray cards = new JSONObject(raw).optJSONArray("cards");
            return cards == null || cards.length() == 0 ? "" : cards.toString();
        } catch (Exception e) { Log.w(TAG, "api cards failed: " + e); return ""; }
    }

    static String cardsJson(int page) {
        // 1) الـ API الجاهز أول.
        String api = apiCards(page);
        // length > 2 rejects both "" and an empty array "[]", so either one moves on to the
        // scraping fallback.
        if (api.length() > 2) return api;
        // 2) fallback: استخراج الكروت من موقع renderz مباشرة، وبعدين عن طريق r.jina.ai.
        String src = "https://renderz.app/players" + (page > 1 ? "?page=" + page : "");
        // A page counts as valid only if it contains the card alt-text marker. Otherwise the same
        // URL is retried through the reader proxy, which may return markdown instead of HTML.
        String html = httpText(src); boolean okRz = html != null && html.indexOf("FC Mobile card") >= 0;
        if (!okRz) { html = httpText("https://r.jina.ai/" + src); okRz = html != null && html.indexOf("FC Mobile card") >= 0; }
        if (!okRz) return "";
        try {
            JSONArray arr = new JSONArray();
            // Card image URLs already taken, shared by the HTML pass and the markdown pass, so no
            // card is added twice.
            java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<String>();
            // كل كارت في div[data-player-card]: صورة الكارت (alt="<name> <ovr> OVR <pos> FC Mobile card")
            // والخلفية والنادي والعلم والستاتس.
            java.util.regex.Pattern pCard = java.util.regex.Pattern.compile(
                    "src=\"(https://images-v2\\.renderz\\.app/player_[A-Za-z0-9_]+\\?verify=[^\"]+)\"" +
                    "\\s+alt=\"([^\"]{1,60}?) (\\d{2,3}) OVR ([A-Z]{2,3}) FC Mobile card\"");
            // روابط صفحات اللاعبين من بيانات الصفحة، مربوطة برابط الصورة.
            java.util.HashMap<String, String> playerPages = new java.util.HashMap<String, String>();
            // Maps card image URL to player page URL from the page's embedded data. The first
            // occurrence wins, and keys are &amp;-unescaped so they match u.
            java.util.regex.Matcher pm = java.util.regex.Pattern.compile(
                "\"url\":\"(https://renderz\\.app/player/[^\"]+)\",\"image\":\"([^\"]+)\"").matcher(html);
            while (pm.find()) {
                String img = pm.group(2).replace("&amp;", "&");
                if (!playerPages.containsKey(img)) playerPages.put(img, pm.group(1));
            }
            int pos = 0;
            // At most 24 cards are collected.
            while (arr.length() < 24) {
                int at = html.indexOf("data-player-card", pos);
                if (at < 0) break;
                // Moving pos 12 chars past this marker makes the next search find the following
                // card. A card whose block fails to match is skipped without looping forever.
                pos = at + 12;
                int nx = html.indexOf("data-player-card", pos);
                // A card's block runs to the next marker but is capped at 6000 chars, which limits
                // the regex work and stops one card reading into the next.
                String blk = html.substring(at, nx > 0 ? Math.min(nx, at + 6000) : Math.min(html.length(), at + 6000));
                java.util.regex.Matcher mm = pCard.matcher(blk);
                if (!mm.find()) continue;
                String u = mm.group(1).replace("&amp;", "&");
                if (!seen.add(u)) continue;
                JSONObject o = new JSONObject();
                o.put("n", unescape(mm.group(2)));
                o.put("o", mm.group(3));
                o.put("p", mm.group(4));
                o.put("u", u);
                o.put("bg", firstUrl(blk, "https://images-v2\\.renderz\\.app/bg_[^\"]+"));
                o.put("cl", firstUrl(blk, "https://images-v2\\.renderz\\.app/club_[^\"]+"));
                o.put("fl", firstUrl(blk, "https://images-v2\\.renderz\\.app/flags_[^\"]+"));
                // ستاتس الكارت خام كده: "75 PAC" "52 SHO" ... — بنلقطهم بالترتيب
                String flat = blk.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
                java.util.regex.Matcher sm = java.util.regex.Pattern
                        .compile("(\\d{1,3})\\s*(PAC|SHO|PAS|DRI|DEF|PHY)").matcher(flat);
                JSONObject st = new JSONObject();
                while (sm.find()) if (!st.has(sm.group(2))) st.put(sm.group(2), sm.group(1));
                o.put("st", st);
                String playerPage = playerPages.get(u);
                if (playerPage != null) o.put("pu", playerPage);
                arr.put(o);
            }
            // Used when the HTML pass found nothing, as when the proxy returned markdown. These
            // items carry only name, OVR, position and image, with no bg, cl, fl, st or pu.
            if (arr.length() == 0) {
                // fallback: صيغة markdown لصورة الكارت
                java.util.regex.Pattern pBase = java.util.regex.Pattern.compile(
                    "!\\[([^\\]]{1,60}?) (\\d{2,3}) OVR ([A-Z]{2,3}) FC Mobile card\\]" +
                    "\\((https://images-v2\\.renderz\\.app/player_[^)]+)\\)");
                java.util.regex.Matcher m = pBase.matcher(html);
                while (m.find() && arr.length() < 24) {
                    String u = m.group(4).replace("&amp;", "&");
                    if (!seen.add(u)) continue;
                    JSONObject o = new JSONObject();
                    o.put("n", unescape(m.group(1)));
                    o.put("o", m.group(2));
                    o.put("p", m.group(3));
                    o.put("u", u);
                    arr.put(o);
                }
            }
            return arr.toString();
        } catch (Exception e) { Log.w(TAG, "cards parse failed: " + e); return ""; }
    }

    /** داتا اللاعب من الـ API. فاضي لو الرد مش صالح. */
    static String apiPlayer(String renderzUrl) {
        try {
            // The page URL is URL-encoded as a query parameter. A reply is accepted only if it is
            // a JSON object with both "ovr" and "pos".
            String raw = httpText(API_BASE + "/api/player?u=" + java.net.URLEncoder.encode(renderzUrl, "UTF-8"));
            if (raw == null || raw.length() < 20 || raw.charAt(0) != '{') return "";
            JSONObject j = new JSONObject(raw);
            return (j.has("ovr") && j.has("pos")) ? j.toString() : "";
        } catch (Exception e) { return ""; }
    }

    /** داتا اللاعب: الـ API أول، وصفحة الموقع بعدين كاحتياط. */
    static String playerJson(String renderzUrl) {
        // Anything that is not a player page URL is rejected before any network call.
        if (renderzUrl == null || renderzUrl.indexOf("renderz.app/player/") < 0) return "";
        String api = apiPlayer(renderzUrl);
        if (api.length() > 2) return api;
        // صفحة اللاعب فيها نص وصفي ثابت — بنستخرج منه الأساسيات.
        String html = httpText(renderzUrl);
        boolean ok = html != null && html.indexOf("FC Mobile") >= 0;
        if (!ok) { html = httpText("https://r.jina.ai/" + renderzUrl); ok = html != null && html.indexOf("FC Mobile") >= 0; }
        if (!ok) return "";
        try {
            JSONObject o = new JSONObject();
            // Groups: 1 name, 2 OVR, 3 position, 4 the parenthesised text stored as "prog", 5–16
            // six pairs of a three-letter stat label and its value, 17 skill-move stars, 18
            // weak-foot stars.
            java.util.regex.Matcher md = java.util.regex.Pattern
                .compile("name=\"description\" content=\"([^\"]+)\"").matcher(html);
            if (md.find()) {
                String desc = unescape(md.group(1));
                java.util.regex.Matcher dm = java.util.regex.Pattern.compile(
                    "^(.*?) (\\d{2,3}) OVR ([A-Z]{2,3}) \\(([^)]*)\\) in FC Mobile: " +
                    "([A-Z]{3}) (\\d+), ([A-Z]{3}) (\\d+), ([A-Z]{3}) (\\d+), ([A-Z]{3}) (\\d+), " +
                    "([A-Z]{3}) (\\d+), ([A-Z]{3}) (\\d+)\\. (\\d+)-star skill moves, (\\d+)-star weak foot\\.")
                    .matcher(desc);
                if (dm.find()) {
                    o.put("full", dm.group(1));
                    o.put("ovr", dm.group(2));
                    o.put("pos", dm.group(3));
                    o.put("prog", dm.group(4));
                    StringBuilder ks = new StringBuilder();
                    // k runs 5, 7, …, 15. Each label is stored as a key with the number after it
                    // as its value, and ks collects the labels in order, e.g.
                    // "PAC,SHO,PAS,DRI,DEF,PHY".
                    for (int k = 5; k <= 15; k += 2) { o.put(dm.group(k), dm.group(k + 1)); if (ks.length() > 0) ks.append(','); ks.append(dm.group(k)); }
                    o.put("ks", ks.toString()); // ترتيب الستاتس زي الوصف
                    o.put("sm", dm.group(17));
                    o.put("wf", dm.group(18));
                }
            }
            // الستايلات + النجوم (alt الصورة + Level N)
            java.util.regex.Matcher mp = java.util.regex.Pattern
                .compile("alt=\"([A-Za-z0-9 '\\-]{2,40})\"[^>]*>(?:(?!alt=)[\\s\\S]){0,600}?>Level (\\d)<")
                .matcher(html);
            JSONArray ps = new JSONArray(); java.util.LinkedHashSet<String> psSeen = new java.util.LinkedHashSet<String>();
            // At most 6 entries, with duplicate names dropped while keeping first-seen order.
            while (mp.find() && ps.length() < 6) {
                String n = unescape(mp.group(1));
                if (!psSeen.add(n)) continue;
                JSONObject p = new JSONObject();
                p.put("n", n); p.put("l", mp.group(2));
                ps.put(p);
            }
            if (ps.length() > 0) o.put("ps", ps);
            // شريحة "نمط اللعب + السمات": أولها نمط اللعب، والبقية سمات كل واحدة لوحدها.
            JSONArray rawTags = new JSONArray();
            java.util.regex.Matcher tg = java.util.regex.Pattern
                .compile("truncate text-\\[11px\\]\">([^<]{1,40})</span>").matcher(html);
            // At most 10 tags; empty ones are skipped.
            while (tg.find() && rawTags.length() < 10) {
                String t = unescape(tg.group(1)).trim();
                if (t.length() > 0) rawTags.put(t);
            }
            if (rawTags.length() > 0) {
                // The first tag becomes "smn", and the remaining ones go to "tr" only if there are
                // any.
                o.put("smn", rawTags.optString(0)); // نمط اللعب
                JSONArray tr = new JSONArray();
                for (int k = 1; k < rawTags.length(); k++) tr.put(rawTags.optString(k));
                if (tr.length() > 0) o.put("tr", tr); // السمات كل واحدة لوحدها
            }
            // الأساسيات من بيانات الصفحة
            java.util.regex.Matcher mb = java.util.regex.Pattern
                .compile("height:\"((?:[^\\\\\"]|\\\\.)*)\"|weight:\"([^\"]*)\"|foot:\"([^\"]*)\"|workRates:\"([^\"]*)\"|weakFootRating:\"([^\"]*)\"")
                .matcher(html);
            while (mb.find()) {
                // Height has backslash-quote sequences turned into plain quotes before it is
                // stored.
                if (mb.group(1) != null) o.put("h", mb.group(1).replace("\\\"", "\""));
                if (mb.group(2) != null) o.put("w", mb.group(2));
                // The "Common_" prefix is stripped from the foot value.
                if (mb.group(3) != null) o.put("foot", mb.group(3).replace("Common_", ""));
                if (mb.group(4) != null) o.put("wr", mb.group(4));
                if (mb.group(5) != null) o.put("wfr", mb.group(5));
            }
            // الاسم الكامل والجنسية من بيانات الصفحة.
            java.util.regex.Matcher mf = java.util.regex.Pattern
                .compile("firstName:\"([^\"]*)\",lastName:\"([^\"]*)\",commonName:\"([^\"]*)\"")
                .matcher(html);
            if (mf.find()) {
                // First and last name, when non-empty, override the "full" taken from the
                // description.
                String full = (unescape(mf.group(1)).trim() + " " + unescape(mf.group(2)).trim()).trim();
                if (full.length() > 0) o.put("full", full);
            }
            java.util.regex.Matcher mn = java.util.regex.Pattern
                .compile("\"nationality\":\\{\"@type\":\"Country\",\"name\":\"([^\"]+)\"\\}")
                .matcher(html);
            if (mn.find()) o.put("nat", unescape(mn.group(1)));
            // Without "ovr" and "pos" the whole result is "", even if other fields were found.
            return (o.has("ovr") && o.has("pos")) ? o.toString() : "";
        } catch (Exception e) { Log.w(TAG, "player parse failed: " + e); return ""; }
    }

    static String unescape(String s) {
        // Only these five entities are decoded, and null becomes "". &amp; is replaced first.
        if (s == null) return "";
        return s.replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"")
                .replace("&lt;", "<").replace("&gt;", ">");
    }

    /** جدولة فحص الأخبار الدوري. */
    static void schedule(Context ctx) {
        try {
            android.app.job.JobScheduler js = (android.app.job.JobScheduler)
                    ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // The fixed job id 4711 makes scheduling again replace the earlier job instead of
            // adding another.
            js.schedule(new android.app.job.JobInfo.Builder(4711,
                    new android.content.ComponentName(ctx, FeedJobService.class))
                    .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000) // الحد الأدنى للأندرويد = ١٥ دقيقة
                    .setPersisted(true) // بيعيش بعد إعادة تشغيل الجهاز
                    .build());
        } catch (Exception e) { Log.w(TAG, "job schedule failed: " + e); }
    }

    /** في كاش فيه خبر لسه من غير ترجمة عربية؟ — بيخلي الجلب يشتغل رغم فترة الانتظار. */
    static boolean hasUntranslated(Context ctx) {
        // True if any cached item has an empty "ar". run then ignores MIN_GAP_MS so translation is
        // retried on the next run.
        String raw = readCache(ctx);
        if (raw == null || raw.length() < 3) return false;
        try {
            JSONArray feed = new JSONObject(raw).optJSONArray("feed");
            if (feed == null) return false;
            for (int i = 0; i < feed.length(); i++) {
                JSONObject o = feed.optJSONObject(i);
                if (o != null && o.optString("ar", "").length() == 0) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /* ---------- الرئيسي ---------- */
    static void run(final Context ctx, final boolean manual, final boolean allowAlerts, final Done cb) {
        // All network work happens on this new thread, and cb is called from it.
        new Thread(new Runnable() { public void run() {
            boolean ok = false; int n = 0; String msg = "";
            try {
                // Manual refreshes and caches holding untranslated items bypass the age check.
                if (!manual && !hasUntranslated(ctx)) {
                    String raw = readCache(ctx);
                    if (raw != null && raw.length() > 2) {
                        JSONObject o = new JSONObject(raw);
                        // On this early return the callback reports success with zero items, and
                        // checkStore is not run.
                        if (System.currentTimeMillis() - o.optLong("ts", 0) < MIN_GAP_MS) {
                            if (cb != null) cb.onDone(true, 0, "");
                            return;
                        }
                    }
                }
                // جلب الخلاصة: المصدر الأساسي الأول، والبديل بس لو الأول مارجعش روابط بوستات.
                String html = httpText(FEED_URL);
                if (html.indexOf("/status/") < 0) html = httpText(ALT_FEED_URL);
                JSONArray feed = parseFeed(html);
                // Translation has to come before mergeCache, so the cached feed carries "ar", and
                // before notifyNew, which skips items whose "ar" is empty.
                translateNew(ctx, feed);
                // n counts every parsed item, not only those new since the last run.
                n = feed.length();
                if (feed.length() > 0) {
                    // The cached "feed" is replaced wholesale by this parse of at most 6 items.
                    // notifyNew then rewrites the file with its updated "notified" list.
                    mergeCache(ctx, "feed", feed); ok = true;
                    notifyNew(ctx, feed, allowAlerts);
                } else msg = "مفيش بوستات جديدة من المصدر";
            } catch (Exception e) { Log.w(TAG, "feed failed: " + e); msg = "تعذر الوصول للمصدر"; }
            // Runs whether or not the feed step succeeded, but only when alerts are allowed.
            if (allowAlerts) { try { checkStore(ctx); } catch (Exception e) { Log.w(TAG, "store check failed: " + e); } }
            if (cb != null) cb.onDone(ok, n, msg);
        }}).start();
    }

    /* ---------- شبكة ---------- */
    static String httpText(String url) {
        // Never returns null: any failure, including HTTP error codes (getInputStream throws for
        // them), gives "" and a log line. The body is always decoded as UTF-8. Timeouts are 9 s to
        // connect and 20 s to read.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(9000); c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", DESKTOP_UA);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) { Log.w(TAG, "fetch failed: " + url + " " + e); return ""; }
        finally { if (c != null) c.disconnect(); }
    }

    /* ---------- تحليل ---------- */
    static JSONArray parseFeed(String md) throws Exception {
        JSONArray out = new JSONArray();
        Pattern img = Pattern.compile("https://pbs\\.twimg\\.com/media/[A-Za-z0-9_-]+");
        int pos = 0;
        // Each post starts with an empty-text markdown link to its status URL. The digits right
        // after this marker are the post id.
        String marker = "[](https://x.com/" + X_HANDLE + "/status/";
        // At most 6 items per parse.
        while (out.length() < 6) {
            int s = md.indexOf(marker, pos); if (s < 0) break;
            pos = s + marker.length();
            int e = pos; while (e < md.length() && Character.isDigit(md.charAt(e))) e++;
            // A marker with no digits after it is skipped, with pos already advanced past it.
            if (e == pos) continue;
            String id = md.substring(pos, e);
            int nx = md.indexOf(marker, e);
            // A post's block runs from the end of its id to the next marker, or to the end of the
            // text for the last post.
            String block = md.substring(e, nx < 0 ? md.length() : nx);
            // For the last post, pos moves to the end so the next search ends the loop.
            if (nx < 0) pos = md.length();
            String dateText = "";
            String postUrl = "https://x.com/" + X_HANDLE + "/status/" + id;
            // The date appears as "[date](postUrl)". The text between the preceding [ and this
            // link becomes dateText, and the body begins after "](", the URL and ")", hence the
            // +3.
            int link = block.indexOf("](" + postUrl + ")");
            // النص بيبدأ بعد رابط التاريخ لو موجود
            int from = 0;
            if (link > 0) {
                int lb = block.lastIndexOf('[', link);
                if (lb >= 0) dateText = block.substring(lb + 1, link).trim();
                from = link + postUrl.length() + 3;
            }
            // Clamps from so substring cannot go past the end of the block.
            if (from >= block.length()) from = block.length();
            String rest = block.substring(from);
            // The body ends at the first image or "View media" marker.
            int cut = rest.indexOf("![Image");
            if (cut < 0) cut = rest.indexOf("[View media]");
            if (cut < 0) cut = rest.length();
            String body = rest.substring(0, cut);
            // Links are reduced to their text. Then "source:" lines, @mentions, hashtags, bare
            // URLs and brackets are removed, whitespace is collapsed, and leading spaces, colons,
            // dashes and closing brackets are stripped.
            body = body.replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1");
            body = body.replaceAll("(?i)\\bsource\\s*:.*?(\\n|$)", " ");
            body = body.replaceAll("@[A-Za-z0-9_]{2,}", " ");
            body = body.replaceAll("#[A-Za-z0-9_]+", " ");
            body = body.replaceAll("https?://\\S+", " ").replaceAll("[\\[\\]]", " ");
            body = body.replaceAll("\\s+", " ").trim().replaceAll("^[\\s:\\-\\)\\]]+", "").trim();
            // Bodies under 4 chars are dropped.
            if (body.length() < 4) continue;
            String title = body, bodyRest = "";
            // Over 90 chars, the title ends at the last space at or before index 90 if that space
            // is at index 40 or later, otherwise at 90. Example: 150 chars with that space at 85
            // gives an 85-char title, and the rest goes to "body".
            if (body.length() > 90) {
                int sp = body.lastIndexOf(' ', 90);
                int cutAt = sp >= 40 ? sp : 90;
                bodyRest = body.substring(cutAt).trim();
                title = body.substring(0, cutAt).trim();
            }
            // The photo is searched in the whole remainder, not just the body text. Posts with no
            // photo, or whose photo fails to download, are dropped, so every item has a photo.
            Matcher mm = img.matcher(rest);
            if (!mm.find()) continue;
            // Requests the large JPEG variant of the media URL.
            String photo = fetchImageData(mm.group(0) + "?format=jpg&name=large");
            if (photo.length() == 0) continue;
            JSONObject item = new JSONObject();
            // Ids get an "x" prefix. "orig" keeps the full cleaned text, which translateNew
            // translates. "ar" starts empty.
            item.put("id", "x" + id); item.put("title", title);
            item.put("body", bodyRest); item.put("orig", body);
            item.put("ar", "");
            item.put("source", FEED_SOURCE);
            item.put("date", absoluteIso(dateText));
            item.put("dateText", absoluteDate(dateText));
            item.put("link", postUrl); item.put("photo", photo);
            out.put(item);
        }
        return out;
    }
    /**
     * Returns a data:image/jpeg URI ready to embed, or "" on any failure.
     */
    static String fetchImageData(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(10000);
            c.setInstanceFollowRedirects(true);
            InputStream in = c.getInputStream();
            // The first decode reads only the dimensions. If the data cannot be decoded, outWidth
            // stays negative, the scaling loop does nothing, and the second decode's null result
            // gives "".
            BitmapFactory.Options bo = new BitmapFactory.Options(); bo.inJustDecodeBounds = true;
            byte[] data = readAll(in); if (in != null) in.close();
            BitmapFactory.decodeByteArray(data, 0, data.length, bo);
            // Halves until the width is at most 900. Example: 2048 wide tries 1 (2048) and 2
            // (1024), then stops at 4, decoding about 512 wide.
            int s = 1; while (bo.outWidth / s > 900) s *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
            if (bmp == null) return "";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // recycle frees the pixel memory right after compressing at quality 72.
            bmp.compress(Bitmap.CompressFormat.JPEG, 72, bos); bmp.recycle();
            return "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) { Log.w(TAG, "photo failed: " + e); return ""; }
        finally { if (c != null) c.disconnect(); }
    }
    /**
     * Reads the stream to its end into one array.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }
    /**
     * Returns epoch millis, or -1 when the text is empty or unparsable.
     */
    static long postTime(String rel) {
        long now = System.currentTimeMillis();
        String r = rel == null ? "" : rel.trim().toLowerCase(java.util.Locale.US);
        if (r.length() == 0) return -1;
        // نسبي: 5s / 13m / 11h / 5d
        try {
            char u = r.charAt(r.length() - 1);
            if ("smhd".indexOf(u) >= 0) {
                // Example: "5m" gives n = 5 and a unit of 60000 ms, so the result is now − 300000.
                // A non-numeric prefix falls through to the absolute-date parse.
                int n = Integer.parseInt(r.substring(0, r.length() - 1).trim());
                long ms = u == 's' ? 1000L : u == 'm' ? 60000L : u == 'h' ? 3600000L : 86400000L;
                return now - n * ms;
            }
        } catch (Exception ignored) {}
        // مطلق: "Jul 1" / "Jul 1, YYYY"
        try {
            String[] p = r.replace(",", " ").trim().split("\\s+");
            String[] mon = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
            int idx = -1;
            // r was lowercased, so it is compared against lowercase three-letter month names. A
            // month name followed by a day is required.
            for (int i = 0; i < 12; i++) if (mon[i].equals(p[0])) { idx = i; break; }
            if (idx < 0 || p.length < 2) return -1;
            int day = Integer.parseInt(p[1].trim());
            java.util.Calendar c = java.util.Calendar.getInstance();
            int year = c.get(java.util.Calendar.YEAR);
            boolean hasY = false;
            if (p.length >= 3) { try { year = Integer.parseInt(p[2].trim()); hasY = true; } catch (Exception e) {} }
            // The time is set to noon local time.
            c.set(year, idx, day, 12, 0, 0); c.set(java.util.Calendar.MILLISECOND, 0);
            long ts = c.getTimeInMillis();
            // من غير سنة وطلع في المستقبل = السنة اللي فاتت
            if (!hasY && ts > now + 3600000L) { c.add(java.util.Calendar.YEAR, -1); ts = c.getTimeInMillis(); }
            return ts;
        } catch (Exception e) { return -1; }
    }
    static String absoluteIso(String rel) {
        // Unparsable text falls back to the current time, formatted as local ISO time without a
        // zone.
        long ts = postTime(rel); if (ts < 0) ts = System.currentTimeMillis();
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
        return f.format(new java.util.Date(ts));
    }
    static String absoluteDate(String rel) {
        long ts = postTime(rel); if (ts < 0) ts = System.currentTimeMillis();
        // Day and short month name in the Arabic locale, shown as the item's dateText.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("d MMM", new java.util.Locale("ar"));
        return f.format(new java.util.Date(ts));
    }

    /* ---------- ترجمة ---------- */
    /** الترجمة عربي: بتنقل الترجمات السابقة من الكاش، وأي خبر جديد بيتترجم في threads متوازية
     *  (لحد ٤، ومهلة ٣٠ ثانية). */
    static void translateNew(Context ctx, JSONArray feed) {
        // Existing translations are copied from the cache by id, so a post is translated only
        // once.
        HashMap<String, String> old = new HashMap<String, String>();
        try {
            String raw = readCache(ctx);
            if (raw != null && raw.length() > 2) {
                JSONArray f = new JSONObject(raw).optJSONArray("feed");
                if (f != null) for (int i = 0; i < f.length(); i++) {
                    JSONObject o = f.optJSONObject(i); if (o == null) continue;
                    String ar = o.optString("ar", ""); if (ar.length() > 0) old.put(o.optString("id"), ar);
                }
            }
        } catch (Exception ignored) {}
        java.util.List<JSONObject> need = new java.util.ArrayList<JSONObject>();
        for (int i = 0; i < feed.length(); i++) {
            JSONObject it = feed.optJSONObject(i); if (it == null) continue;
            String prev = old.get(it.optString("id"));
            try {
                if (prev != null && prev.length() > 0) it.put("ar", prev);
                else { it.put("ar", ""); need.add(it); }
            } catch (Exception ignored) {}
        }
        // Nothing is left to translate, so no thread pool is created.
        if (need.isEmpty()) return;
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors
                .newFixedThreadPool(Math.min(4, need.size()));
        java.util.List<java.util.concurrent.Future<String>> futs =
                new java.util.ArrayList<java.util.concurrent.Future<String>>();
        for (final JSONObject it : need) futs.add(pool.submit(new Callable<String>() {
            public String call() { return translateRobust(it.optString("orig")); }
        }));
        // shutdown lets queued tasks finish. awaitTermination caps the wait at 30 s, and any task
        // not done by then leaves "ar" empty for that item; its later result is not used.
        pool.shutdown();
        try { pool.awaitTermination(30, TimeUnit.SECONDS); } catch (Exception ignored) {}
        int failed = 0;
        for (int i = 0; i < need.size(); i++) {
            String ar = ""; try { java.util.concurrent.Future<String> f = futs.get(i);
                if (f.isDone()) ar = f.get(); } catch (Exception ignored) {}
            // Failed or late items keep "" and are counted in the log line. hasUntranslated then
            // triggers a retry on the next run.
            if (ar == null) ar = "";
            try { need.get(i).put("ar", ar); } catch (Exception ignored) {}
            if (ar.length() == 0) failed++;
        }
        if (failed > 0) Log.w(TAG, "translate: " + failed + " of " + need.size() + " untranslated");
    }

    /** محاولة ترجمة واحدة: جوجل، بديل جوجل (clients5)، ثم MyMemory. */
    static String translateRobust(String text) {
        // The three services are tried in order and the first non-empty result wins. Empty input
        // or an encoding failure gives "".
        if (text == null || text.trim().length() == 0) return "";
        String q;
        try { q = java.net.URLEncoder.encode(text, "UTF-8"); } catch (Exception e) { return ""; }
        String r1 = parseGtx(httpGet("https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&tl=ar&dt=t&q=" + q));
        if (r1.length() > 0) return r1;
        String r2 = parseClients5(httpGet("https://clients5.google.com/translate_a/t?client=dict-chrome-ex&sl=auto&tl=ar&q=" + q));
        if (r2.length() > 0) return r2;
        // The last service is given a fixed source-language pair rather than auto-detection.
        return parseMyMemory(httpGet("https://api.mymemory.translated.net/get?q=" + q + "&langpair=es|ar"));
    }

    /**
     * Unlike httpText, the status code is checked and any non-2xx reply gives "". Timeouts are
     * shorter (6 s and 9 s), and Arabic is requested via Accept-Language.
     */
    static String httpGet(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000); c.setReadTimeout(9000);
            c.setRequestProperty("User-Agent", MOBILE_UA);
            c.setRequestProperty("Accept-Language", "ar,en;q=0.8");
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) return "";
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) { return ""; }
        finally { if (c != null) c.disconnect(); }
    }
    /** جوجل gtx: [[["ترجمة","أصل",...],...],...] */
    static String parseGtx(String resp) {
        // The text comes back split into segments. The first string of each segment is
        // concatenated to rebuild the full translation.
        if (resp == null || resp.length() < 2) return "";
        try {
            JSONArray arr = new JSONArray(resp);
            JSONArray outer = arr.optJSONArray(0);
            if (outer == null) return "";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < outer.length(); i++) {
                JSONArray seg = outer.optJSONArray(i);
                if (seg != null && seg.length() > 0) sb.append(seg.optString(0, ""));
            }
            return sb.toString().trim();
        } catch (Exception e) { return ""; }
    }
    /** بديل جوجل clients5: ["ترجمة", ...] */
    static String parseClients5(String resp) {
        // Handles both response shapes: a nested array whose first inner array holds the text, or
        // a flat array whose first item is the text.
        if (resp == null || resp.length() < 2) return "";
        try {
            JSONArray arr = new JSONArray(resp);
            JSONArray inner = arr.optJSONArray(0);
            if (inner != null) return inner.optString(0, "").trim();
            return arr.optString(0, "").trim();
        } catch (Exception e) { return ""; }
    }
    /** MyMemory: {responseData:{translatedText:"..."}} — ومرفوض لو الرد تحذير */
    static String parseMyMemory(String resp) {
        // A reply whose text contains the service's warning phrase is rejected, so such notices
        // are never stored as a translation.
        if (resp == null || resp.length() < 2) return "";
        try {
            JSONObject o = new JSONObject(resp).optJSONObject("responseData");
            if (o == null) return "";
            String t = o.optString("translatedText", ""); if (t == null) return "";
            t = t.trim();
            if (t.toUpperCase().contains("MYMEMORY WARNING")) return "";
            return t;
        } catch (Exception e) { return ""; }
    }
}
