/*
 * Slides a content view sideways to reveal a menu view beneath it; the menu is the container's
 * first child and the content its second. ShowSiteMenu starts a Scroller animation toward the
 * target offset and posts AnimationRunnable every 16 ms through a Handler. Each run reads the
 * scroller's X, shifts the content by the change and posts itself again until the scroller
 * finishes, when the state settles to OPEN or CLOSED. onLayout reapplies the stored offset, so a
 * later layout keeps the content where the animation left it. While the menu is open, a touch-down
 * to the right of the menu width closes it.
 */
package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 드로어 메뉴
 * 사이트 선택
 */
public class FlyOutContainer extends LinearLayout {

    /**
     * OPENING and CLOSING mark a running animation; ShowSiteMenu ignores calls made in those
     * states, so no second runnable is posted mid-animation.
     */
    public enum MenuState{
        CLOSED, OPEN, CLOSING, OPENING;
    }

    private View menu;
    private View content;
    /**
     * Current horizontal shift of the content in pixels: 0 when closed, negative when open because
     * the content moves left.
     */
    private int currentContentOffset = 0;
    
    // 메뉴 팝업 동작
    private MenuState menuCurrentState = MenuState.CLOSED;
    private final Scroller menuAnimationScroller = new Scroller(this.getContext(), new LinearInterpolator());
    private final Runnable menuAnimationRunnable = new AnimationRunnable();
    private final Handler menuAnimationHandler = new Handler();
    private static final int menuAnimationDuration = 200;
    private static final int menuAnimationPollingInterval = 16;
    
    public FlyOutContainer(Context context) {
        super(context);
    }

    public FlyOutContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlyOutContainer(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Child order is fixed: index 0 is the menu and index 1 the content, so the layout must
        // declare two children in that order. The menu starts hidden to match the CLOSED state.
        menu = this.getChildAt( 0 );
        content = this.getChildAt( 1 );
        menu.setVisibility(GONE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            calculateChildDimensions();
        }

        menu.layout(0, 0, r - l, b - t);
        content.layout(currentContentOffset, 0, r - l + currentContentOffset, b - t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if( event.getAction() ==  MotionEvent.ACTION_DOWN){
            if(menuCurrentState == FlyOutContainer.MenuState.OPEN && event.getRawX() > getMenuWidth()){
                ShowSiteMenu();
            }
        }
        return super.onTouchEvent(event);
    }

    public void ShowSiteMenu() {
        switch (menuCurrentState) {
            case CLOSED:
                menuCurrentState = FlyOutContainer.MenuState.OPENING;
                menu.setVisibility(VISIBLE);
                // Animates the offset from 0 to minus the menu width; with a width of 300, the
                // linear scroller reaches -150 after 100 of its 200 ms.
                menuAnimationScroller.startScroll(0, 0, -getMenuWidth(), 0, menuAnimationDuration);
                break;
            case OPEN:
                menuCurrentState = FlyOutContainer.MenuState.CLOSING;
                // Runs from the current offset back to 0, for example from -300 with a delta of
                // +300.
                menuAnimationScroller.startScroll(currentContentOffset, 0, -currentContentOffset, 0, menuAnimationDuration);
                break;
            default:
                return;
        }
        menuAnimationHandler.postDelayed(menuAnimationRunnable, menuAnimationPollingInterval);
        invalidate();
    }

    private int getMenuWidth() {
        // Reads the layout-params width, which calculateChildDimensions sets to the container
        // width whenever the layout changes.
        return menu.getLayoutParams().width;
    }

    private void calculateChildDimensions() {
        content.getLayoutParams().height = getHeight();
        content.getLayoutParams().width = getWidth();
        menu.getLayoutParams().width = getWidth();
        menu.getLayoutParams().height = getHeight();
    }

    private void adjustContentPosition(boolean isAnimationOngoing) {
        int offset = menuAnimationScroller.getCurrX();
        
        // offsetLeftAndRight moves by a delta, so the step is the new X minus the previous offset.
        // Keeping currentContentOffset in step also lets onLayout place the content at the same
        // spot.
        content.offsetLeftAndRight(offset - currentContentOffset);
        currentContentOffset = offset;
        invalidate();
        
        if (isAnimationOngoing) {
            menuAnimationHandler.postDelayed(menuAnimationRunnable, menuAnimationPollingInterval);
        } else {
            onMenuTransitionComplete();
        }
        
    }

    private void onMenuTransitionComplete() {
        switch (menuCurrentState) {
            case OPENING:
                menuCurrentState = FlyOutContainer.MenuState.OPEN;
                break;
            case CLOSING:
                menuCurrentState = FlyOutContainer.MenuState.CLOSED;
                menu.setVisibility(GONE);
                break;
            default:
                break;
        }
    }

    class AnimationRunnable implements Runnable {

        @Override
        public void run()
        {
            // After the scroller finishes, its X stays at the end value, so the final run moves
            // nothing and only completes the transition.
            boolean isAnimationOngoing = menuAnimationScroller.computeScrollOffset();
            adjustContentPosition( isAnimationOngoing );
        }
    }
}
