/*
 * Shows a count on a badge view that one process-wide instance adds to a host layout. Callers pass
 * a value to setCount, which records whether it differs from the last one, then call update.
 * update reads the inbox count setting to choose between hidden, normal colour and warning colour,
 * and bounces the badge when a positive count changed or the badge was not yet visible. reset and
 * refresh drop the stored count, so refresh hides the badge.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.common.app.anim.ViewAnimator;

/**
 * Process-wide singleton holding one badge view; inflate must run before getView, hide or update
 * do anything, otherwise they return early.
 */
public class CountBadge {
    private static volatile CountBadge instance = null;
    private Context context = null;
    private Integer count=null;
    private boolean countChanged=false;
    private boolean inflated=false;
    private RelativeLayout badgeLayout;
    private TextView countView;
    private ImageView badgeBackground;
    private CountBadge(Context context) {
        // Stores the application context rather than the caller's; since the instance is built
        // once, contexts passed by later callers are ignored.
        this.context =context.getApplicationContext();
        this.count=null;
        this.inflated=false;
    }
    public static CountBadge getInstance(Context context) {
        // Double-checked locking: the volatile field lets the unlocked check see a fully built
        // instance, and the locked recheck stops two threads from each creating one.
        if (instance == null) {
            synchronized (CountBadge.class) {
                if (instance == null) {
                    instance = new CountBadge(context);
                }
            }
        }
        return instance;
    }
    public void inflate(ViewGroup viewGroup){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.count_badge, null, false);
        viewGroup.addView(view);
        countView=view.findViewById(R.id.tvCountBadgeCount1);
        badgeLayout=view.findViewById(R.id.rlCountBadge1);
        badgeBackground=view.findViewById(R.id.ivCountBadgeBackground1);
        badgeLayout.setVisibility(View.GONE);
        inflated=true;
    }
    public void reset(){
        count=null;
        countChanged=false;
    }
    public void refresh(){
        reset();
        update();
    }
    public View getView(){
        if(!inflated) return null;
        return badgeLayout;
    }
    public void hide(){
        if(!inflated) return;
        badgeLayout.setVisibility(View.GONE);
    }
    /**
     * Sets countChanged only when the value really differs, null included: 3 then 3 leaves it
     * false, while 3 then 5 or 3 then null sets it.
     */
    public void setCount(Integer count){
        if(count==null){
            if(this.count!=null){
                this.count=null;
                this.countChanged=true;
            }
        }else if(this.count==null || this.count.intValue()!=count.intValue()){
            this.count=count;
            this.countChanged=true;
        }else{
            this.countChanged=false;
        }
    }
    public void update(){
        if(!inflated) return;
        boolean show;
        // Setting "0" turns the badge off whatever the count, "2" also shows a zero count, and any
        // other value shows only positive counts.
        if(AppSettings.countFilesInboxIndex.equals("0")){
            this.hide();
            return;
        }
        if(count!=null){
            this.countView.setText(""+count);
            if(count==0 && AppSettings.countFilesInboxIndex.equals("2")){
                show=true;
                this.badgeBackground.setColorFilter(context.getResources().getColor(R.color.color_badge_normal));
            }else{
                if(count>0){
                    show=true;
                    this.badgeBackground.setColorFilter(context.getResources().getColor(R.color.color_badge_warning));
                }else {
                    show=false;
                }
            }
            if(!show){
                this.hide();
            }else{
                // A positive count bounces unless it is unchanged and already visible, so 3 to 5
                // bounces and a repeated 5 just stays; a zero shown under "2" never bounces.
                if((!countChanged && badgeLayout.getVisibility()==View.VISIBLE) || count<=0 ) {
                    badgeLayout.setVisibility(View.VISIBLE);
                }else{
                    ViewAnimator.bounce(context, badgeLayout, 0.15, 20.0);
                }
            }
        }else{
            this.hide();
        }
        // Cleared after each count-based display, so a later update without a new setCount does
        // not bounce again.
        countChanged=false;
    }
}
