/*
 * The launcher screen. News shows the cached feed and runs Feed.run (automatic on create, manual
 * from refresh); cards shows Feed.cardsJson page by page with Feed.composeCard images, and a card
 * tap shows Feed.playerJson; league shows the store reply that Feed.checkStore watches. The two
 * CheckBoxes are the "ek" switches that Feed.post and checkStore read. The "open" extra of a
 * notification picks the section. Network work runs on a plain Thread, then runOnUiThread.
 */
package com.ixtetor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** الشاشة الرئيسية: الأخبار والكروت والدوري. */
public class MainActivity extends Activity {

    LinearLayout list; TextView status; View pager;
    /** القسم المعروض (news / cards / player / league) وصفحة الكروت من ١. */
    String sec = ""; int page = 1;
    /** Comes on Feed.run's thread: the list reloads from the cache and the status shows msg. */
    final Feed.Done done = (ok, n, msg) -> runOnUiThread(() -> {
        if (sec.equals("news")) news();
        status.setText(msg);
    });

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.main);
        list = findViewById(R.id.list); status = findViewById(R.id.status); pager = findViewById(R.id.pager);
        Feed.schedule(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        // كل CheckBox اسمه هو مفتاح الإعداد notif_<cat> اللي Feed.post بيقراه.
        final SharedPreferences sp = getSharedPreferences("ek", MODE_PRIVATE);
        for (int id : new int[]{R.id.notif_news, R.id.notif_league}) {
            final String key = getResources().getResourceEntryName(id);
            CheckBox c = findViewById(id);
            c.setChecked(sp.getBoolean(key, true));
            c.setOnCheckedChangeListener((v, on) -> sp.edit().putBoolean(key, on).apply());
        }
        findViewById(R.id.news).setOnClickListener(v -> news());
        findViewById(R.id.cards).setOnClickListener(v -> cards());
        findViewById(R.id.league).setOnClickListener(v -> league());
        findViewById(R.id.refresh).setOnClickListener(v -> { news(); Feed.run(this, true, false, done); });
        findViewById(R.id.prev).setOnClickListener(v -> { if (page > 1) { page--; cards(); } });
        findViewById(R.id.next).setOnClickListener(v -> { page++; cards(); });
        open(getIntent());
        // تشغيل تلقائي صامت: اللي المستخدم شافه بيتسجل إنه اتعرف.
        Feed.run(this, false, false, done);
    }

    @Override protected void onNewIntent(Intent it) { super.onNewIntent(it); open(it); }

    /** "open" من الإشعار: league يفتح الدوري، وأي قيمة تانية الأخبار. */
    void open(Intent it) { if ("league".equals(it.getStringExtra("open"))) league(); else news(); }

    void section(String s) {
        sec = s; list.removeAllViews(); status.setText("");
        pager.setVisibility(s.equals("cards") ? View.VISIBLE : View.GONE);
    }

    /** الأخبار من الكاش: الصورة والعربي (أو الأصل لو لسه مترجمش) والعنوان والتاريخ. */
    void news() {
        section("news");
        try {
            JSONArray f = new JSONObject(Feed.readCache(this)).getJSONArray("feed");
            for (int i = 0; i < f.length(); i++) {
                final JSONObject o = f.getJSONObject(i);
                String ar = o.optString("ar");
                item(img(o.optString("photo")), ar.length() > 0 ? ar : o.optString("title"),
                        o.optString("title") + "\n" + o.optString("dateText")).setOnClickListener(v ->
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(o.optString("link")))));
            }
        } catch (Exception ignored) {}
    }

    /** كروت الصفحة page: صورة الكارت المركبة و"الاسم · OVR · المركز" والستاتس. */
    void cards() {
        section("cards");
        final int p = page;
        new Thread(() -> {
            final JSONArray a = arr(Feed.cardsJson(p));
            final Bitmap[] imgs = new Bitmap[a.length()];
            for (int i = 0; i < imgs.length; i++) imgs[i] = img(Feed.composeCard(a.optString(i)));
            runOnUiThread(() -> {
                if (!sec.equals("cards") || p != page) return;
                if (a.length() == 0) status.setText(R.string.no_cards);
                for (int i = 0; i < a.length(); i++) {
                    final JSONObject c = a.optJSONObject(i);
                    JSONObject st = c.optJSONObject("st");
                    item(imgs[i], c.optString("n") + " · " + c.optString("o") + " · " + c.optString("p"),
                            st == null ? "" : stats(st, st.keys())).setOnClickListener(v -> player(c.optString("pu")));
                }
            });
        }).start();
    }

    /** تفاصيل اللاعب: سطر لكل حاجة موجودة بعنوانها من player_labels. */
    void player(final String pu) {
        new Thread(() -> {
            final String j = Feed.playerJson(pu);
            runOnUiThread(() -> {
                if (!sec.equals("cards")) return;
                if (j.length() == 0) { status.setText(R.string.no_player); return; }
                try {
                    JSONObject o = new JSONObject(j);
                    String[] keys = {"full", "nat", "ovr", "pos", "prog", "ks", "sm", "wf", "foot",
                            "h", "w", "wr", "smn", "tr", "ps"};
                    String[] labels = getResources().getStringArray(R.array.player_labels);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < keys.length; i++) {
                        Object v = o.opt(keys[i]);
                        // ks: الستاتس بترتيب الوصف؛ tr و ps: قوايم.
                        if (keys[i].equals("ks")) v = stats(o, Arrays.asList(o.optString("ks").split(",")).iterator());
                        if (v instanceof JSONArray) {
                            JSONArray a = (JSONArray) v; StringBuilder t = new StringBuilder();
                            for (int k = 0; k < a.length(); k++) {
                                JSONObject p = a.optJSONObject(k);
                                t.append(k > 0 ? "، " : "").append(p == null ? a.optString(k) : p.optString("n") + " " + p.optString("l"));
                            }
                            v = t;
                        }
                        if (v != null && String.valueOf(v).length() > 0)
                            sb.append(labels[i]).append(": ").append(v).append('\n');
                    }
                    section("player");
                    item(null, o.optString("full"), sb.toString().trim());
                } catch (Exception ignored) {}
            });
        }).start();
    }

    /** رد مخزن الدوري (نفس اللي checkStore بيقراه) كـ JSON مترتب. */
    void league() {
        section("league");
        new Thread(() -> {
            final String t = pretty(Feed.httpText(Feed.STORE_URL));
            runOnUiThread(() -> {
                if (!sec.equals("league")) return;
                if (t.length() == 0) status.setText(R.string.no_league);
                else item(null, getString(R.string.league), t);
            });
        }).start();
    }

    View item(Bitmap b, String title, String text) {
        View v = getLayoutInflater().inflate(R.layout.item, list, false);
        ((ImageView) v.findViewById(R.id.img)).setImageBitmap(b);
        ((TextView) v.findViewById(R.id.title)).setText(title);
        ((TextView) v.findViewById(R.id.text)).setText(text);
        list.addView(v);
        return v;
    }

    /** base64 (data: URI أو من غيره) لصورة، أو null. */
    static Bitmap img(String b64) {
        byte[] d = Base64.decode(b64.substring(b64.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(d, 0, d.length);
    }

    /** "PAC 95  SHO 88 …" للمفاتيح الموجودة بترتيبها. */
    static String stats(JSONObject o, Iterator<String> keys) {
        StringBuilder sb = new StringBuilder();
        while (keys.hasNext()) { String k = keys.next(); if (o.has(k)) sb.append(k).append(' ').append(o.optString(k)).append("  "); }
        return sb.toString().trim();
    }

    static JSONArray arr(String s) {
        try { return new JSONArray(s); } catch (Exception e) { return new JSONArray(); }
    }

    static String pretty(String s) {
        try { return new JSONObject(s).toString(2); } catch (Exception e) { return ""; }
    }
}
