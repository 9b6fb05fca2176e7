/*
 * Draws a translucent radar dial with a banner line, three range rings with a crosshair and a top
 * tick, pins on the rim by bearing, and signal blips placed by bearing and distance. State arrives
 * as JSON strings through update and setPins, each of which replaces its arrays and requests a
 * redraw. Unparseable JSON throws before any field changes, so the previous state is kept.
 * Bearings are drawn relative to heading, so the current heading points to the top of the dial.
 */
package app.mitaza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

final class RadarOverlayView extends View {
    private static final int BG = 0x99070B11;
    private static final int LINE = 0xFF24344A;
    private static final int ACCENT = 0xFF5CC9E6;
    private static final int WARN = 0xFFF2B65A;
    private static final int DANGER = 0xFFFF6F6F;
    private static final int MUTED = 0xFF8B9CB2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private JSONArray blips = new JSONArray();
    private JSONArray pins = new JSONArray();
    private String banner = "no signals";
    private int threat = 0;
    private float heading = 0f;

    RadarOverlayView(Context c) {
        super(c);
        text.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void update(String json) {
        try {
            JSONObject s = new JSONObject(json);
            // A missing blips array becomes empty below, and banner, threat and heading fall back
            // to their defaults.
            blips = s.optJSONArray("blips");
            banner = s.optString("banner", "no signals");
            threat = s.optInt("threat", 0);
            heading = (float) s.optDouble("heading", 0);
            if (blips == null) blips = new JSONArray();
            invalidate();
        } catch (Exception ignored) {}
    }

    void setPins(String geojson) {
        try {
            pins = new JSONObject(geojson).optJSONArray("pins");
            if (pins == null) pins = new JSONArray();
            invalidate();
        } catch (Exception ignored) {}
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        // The centre is lowered 8 px to clear the banner, and the radius leaves a 26 px margin. A
        // 300 by 300 view gives r = 124.
        float cx = w / 2f, cy = h / 2f + 8f, r = Math.min(w, h) / 2f - 26f;

        paint.setStyle(Paint.Style.FILL); paint.setColor(BG);
        c.drawRoundRect(new RectF(0, 0, w, h), 18f, 18f, paint);

        // Header banner
        paint.setColor(threat > 0 ? DANGER : MUTED); text.setColor(threat > 0 ? DANGER : ACCENT); text.setTextSize(getResources().getDisplayMetrics().scaledDensity * 13f); text.setFakeBoldText(threat > 0);
        c.drawText(banner, 12f, 20f, text); text.setFakeBoldText(false);

        // Rings
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f); paint.setColor(LINE);
        // Rings are drawn at one third, two thirds and the full radius.
        for (int i = 1; i <= 3; i++) { ring.set(cx - r * i / 3, cy - r * i / 3, cx + r * i / 3, cy + r * i / 3); c.drawOval(ring, paint);}        
        paint.setColor(LINE); c.drawLine(cx, cy - r, cx, cy + r, paint); c.drawLine(cx - r, cy, cx + r, cy, paint);
        // Short accent tick at the top of the dial, the direction that matches heading.
        paint.setColor(ACCENT); paint.setStrokeWidth(2f); c.drawLine(cx, cy - r, cx, cy - r + 10f, paint);

        text.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14f);
        for (int i = 0; i < pins.length(); i++) {
            JSONObject p = pins.optJSONObject(i); if (p == null) continue;
            // Subtracting 90 degrees turns a compass bearing into a canvas angle where 0 points
            // right, and subtracting heading rotates the dial. For example, bearing 90 with
            // heading 0 gives 0 and draws to the right, while a bearing equal to heading draws at
            // the top.
            double rel = Math.toRadians(p.optDouble("bearing", 0) - heading - 90);
            // Pins sit at 92% of the radius, just inside the outer ring.
            float x = (float) (cx + Math.cos(rel) * r * .92), y = (float) (cy + Math.sin(rel) * r * .92);
            text.setColor(p.optBoolean("flock") ? WARN : ACCENT); c.drawText(p.optString("emoji", "•"), x - 6f, y + 5f, text);
        }

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < blips.length(); i++) {
            JSONObject b = blips.optJSONObject(i); if (b == null) continue;
            // Distance defaults to 999 and is floored at 1, then scaled logarithmically so that
            // about 400 reaches the rim. For example, d = 40 gives log10(41) / log10(401) ≈ 0.62.
            double d = Math.max(1, b.optDouble("d", 999)), log = Math.log10(d + 1) / Math.log10(401);
            // The 0.18 floor keeps blips off the centre dot. The d = 40 case gives 0.18 + 0.62 ×
            // 0.82 ≈ 0.69 of the radius, and anything past 400 is capped at the rim.
            float ring = .18f + (float) Math.min(1, log) * .82f;
            double rel = Math.toRadians(b.optDouble("b", 0) - heading - 90);
            float x = (float) (cx + Math.cos(rel) * r * ring), y = (float) (cy + Math.sin(rel) * r * ring);
            // Police blips get the larger dot, and their colour takes precedence over the agency
            // colour.
            float dot = b.optBoolean("police") ? 5.5f : 3.5f;
            paint.setColor(b.optBoolean("police") ? DANGER : b.optBoolean("agency") ? WARN : ACCENT);
            // known defaults to true. Unknown blips are drawn as faded outlines, and alpha is
            // restored afterwards so later fills stay opaque.
            if (b.optBoolean("known", true)) { paint.setStyle(Paint.Style.FILL); c.drawCircle(x, y, dot, paint); }
            else { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.4f); paint.setAlpha(150); c.drawCircle(x, y, dot, paint); paint.setAlpha(255); }
        }
        paint.setColor(ACCENT); c.drawCircle(cx, cy, 4f, paint);
        // The heading is rounded to whole degrees and shown in the bottom-left corner.
        text.setColor(MUTED); text.setTextSize(getResources().getDisplayMetrics().scaledDensity * 10f); c.drawText(Math.round(heading) + "°", 12f, h - 10, text);
    }
}
