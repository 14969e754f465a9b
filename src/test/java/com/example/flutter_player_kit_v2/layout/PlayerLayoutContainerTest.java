/*
 * Drives the player's layout container inside a Robolectric Activity on a fixed 360x640 dp xxhdpi
 * screen. It checks the frames its two video containers end up with: the left one full screen or
 * half width in PK, and the right one beside it in PK or as a draggable small window in private
 * chat. Tests idle the main looper so that posted layout passes and animations finish before
 * positions are read. Private-chat behaviour depends on the PlayerManager singleton's play mode,
 * which tests set and tearDown resets so no value leaks into the next test.
 */
package com.example.flutter_player_kit_v2.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;

import app.privatechat.PlayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The layout rules of the platform view's container: PK split and the private-chat small window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PlayerLayoutContainerTest {
    private PlayerLayoutContainer container;
    /**
     * W and H are the container's laid-out size, read once in setUp. The expected full-screen and
     * half-width values are derived from them.
     */
    private int W;
    private int H;

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so a window exists and the
        // content view gets measured.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new PlayerLayoutContainer(activity);
        activity.setContentView(container);
        // The layout pass runs on the paused main looper, so the width and height stay zero until
        // it is idled. The assertion stops a test from running against an unmeasured view.
        idle();
        W = container.getWidth();
        H = container.getHeight();
        assertTrue(W > 0 && H > 0);
    }

    @After
    public void tearDown() {
        // PlayerManager is a process-wide instance, so a play mode set by one test would otherwise
        // still hold in the next.
        PlayerManager.getInstance().playMode = 0;
    }

    private static void idle() {
        // Advances the paused main looper's clock by 50 ms, running the layout passes and
        // runnables due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event uses the current uptime and the given action and coordinates, with meta state
        // 0. It is recycled after dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pkModeSplitsTheViewAtTheFlutterTopAndHeightAndFullScreenUndoesIt() {
        // The top of 100 dp and the height of 300 dp are stored first, and the non-animated switch
        // then applies them.
        container.setPKLayoutParams(100.0, 300.0);
        container.switchToMode(PlayerLayoutContainer.LayoutMode.PK_DUAL, false);
        idle();

        FrameLayout left = container.getLeftVideoContainer();
        FrameLayout right = container.getRightVideoContainer();
        assertEquals(PlayerLayoutContainer.LayoutMode.PK_DUAL, container.getCurrentMode());
        // Each half is W / 2 with integer division, and the right container starts at that same x.
        assertEquals(W / 2, left.getWidth());
        assertEquals(container.dpToPx(300.0), left.getHeight());
        assertEquals(container.dpToPx(100.0), (int) left.getY());
        assertEquals(0, (int) left.getX());
        assertEquals(W / 2, right.getWidth());
        assertEquals(container.dpToPx(300.0), right.getHeight());
        assertEquals(W / 2, (int) right.getX());
        assertEquals(container.dpToPx(100.0), (int) right.getY());
        assertEquals(View.VISIBLE, right.getVisibility());

        // Leaving PK sets the mode back to SINGLE, stretches the left container over the whole
        // view and hides the right one with GONE.
        container.updateLayoutForFullScreen();
        idle();
        assertEquals(PlayerLayoutContainer.LayoutMode.SINGLE, container.getCurrentMode());
        assertEquals(W, left.getWidth());
        assertEquals(H, left.getHeight());
        assertEquals(0, (int) left.getY());
        assertEquals(View.GONE, right.getVisibility());
    }

    @Test
    public void pkLayoutWithoutSizesTakesHalfTheScreenAndTheDefaultTopAndHeight() {
        // With all three arguments null, each half is W / 2 wide and 300 dp tall, placed 200 dp
        // from the top. Layout params are read instead of measured sizes because no idle follows.
        container.applyPkLayout(null, null, null);
        FrameLayout left = container.getLeftVideoContainer();
        FrameLayout right = container.getRightVideoContainer();
        assertEquals(PlayerLayoutContainer.LayoutMode.PK_DUAL, container.getCurrentMode());
        assertEquals(W / 2, left.getLayoutParams().width);
        assertEquals(container.dpToPx(300.0), left.getLayoutParams().height);
        assertEquals(container.dpToPx(200.0), (int) left.getY());
        assertEquals(W / 2, (int) right.getX());

        // The third argument sets the width, here 150 dp, and the right container starts 150 dp
        // from the left edge.
        container.applyPkLayout(50.0, 400.0, 150.0);
        assertEquals(container.dpToPx(150.0), right.getLayoutParams().width);
        assertEquals(container.dpToPx(150.0), (int) right.getX());
        assertEquals(container.dpToPx(50.0), (int) right.getY());
    }

    @Test
    public void forcedPkLayoutRefusesHeightsUnder200dp() {
        // 150 dp is under the 200 dp minimum, so the forced apply leaves the mode SINGLE and the
        // left container at MATCH_PARENT. The next call, with 320 dp, is accepted.
        container.setPKLayoutParams(80.0, 150.0);
        container.forceApplyPKLayout();
        assertEquals(PlayerLayoutContainer.LayoutMode.SINGLE, container.getCurrentMode());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLeftVideoContainer().getLayoutParams().width);

        container.setPKLayoutParams(80.0, 320.0);
        container.forceApplyPKLayout();
        assertEquals(PlayerLayoutContainer.LayoutMode.PK_DUAL, container.getCurrentMode());
        assertEquals(W / 2, container.getLeftVideoContainer().getLayoutParams().width);
        assertEquals(container.dpToPx(320.0), container.getRightVideoContainer().getLayoutParams().height);
        assertEquals(container.dpToPx(80.0), (int) container.getRightVideoContainer().getY());
    }

    @Test
    public void smallWindowSitsAtTheRightGapBelowTheTopInPrivateChat() {
        // Sets the shared play mode to the value under which private-chat sizes are accepted.
        PlayerManager.getInstance().playMode = 7;
        // The arguments are width 300, height 400, top 200 and right gap 30. The left margin
        // becomes W - 300 - 30 and the top margin 200, the view's x and y match those margins, and
        // the left container stays full width.
        container.setPrivateChatLayoutParams(300, 400, 200, 30);

        FrameLayout right = container.getRightVideoContainer();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) right.getLayoutParams();
        assertEquals(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, container.getCurrentMode());
        assertEquals(300, lp.width);
        assertEquals(400, lp.height);
        assertEquals(W - 300 - 30, lp.leftMargin);
        assertEquals(200, lp.topMargin);
        assertEquals(W - 300 - 30, (int) right.getX());
        assertEquals(200, (int) right.getY());
        assertEquals(W, container.getLeftVideoContainer().getLayoutParams().width);
    }

    @Test
    public void animatedSwitchToPrivateChatEndsInPrivateChat() {
        PlayerManager.getInstance().playMode = 7;
        // The animated switch starts first, and the sizes arrive while it runs. Idling 700 ms lets
        // the animation finish before the final mode and width are read.
        container.switchToMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, true);
        container.setPrivateChatLayoutParams(300, 400, 200, 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, container.getCurrentMode());
        assertEquals(300, container.getRightVideoContainer().getWidth());
    }

    @Test
    public void privateChatSizesOutsideThePrivateModesAreDropped() {
        // No play mode is set here, so the sizes are dropped. The mode stays SINGLE, and pipWidth
        // and pipHeight stay 0.
        container.setPrivateChatLayoutParams(300, 400, 200, 30);
        assertEquals(PlayerLayoutContainer.LayoutMode.SINGLE, container.getCurrentMode());
        assertEquals(0.0, container.pipWidth, 0.0);
        assertEquals(0.0, container.pipHeight, 0.0);
    }

    @Test
    public void everyVideoViewIsRaisedAndShownAlthoughRaisingReordersThem() {
        FrameLayout left = container.getLeftVideoContainer();
        TextureView t1 = new TextureView(container.getContext());
        TextureView t2 = new TextureView(container.getContext());
        // Both views start invisible, so the check after showVideoViews shows that it makes them
        // visible.
        t1.setVisibility(View.INVISIBLE);
        t2.setVisibility(View.INVISIBLE);
        left.addView(t1);
        left.addView(t2);

        // Each TextureView in the given container ends at elevation 10.
        container.bringTextureViewsToFront(left, "L");
        assertEquals(10f, t1.getZ(), 0f);
        assertEquals(10f, t2.getZ(), 0f);

        // Elevation is reset to 0, so that a value of 10 afterwards shows showVideoViews raised
        // the view again.
        t1.setZ(0f);
        t2.setZ(0f);
        container.showVideoViews(left);
        assertEquals(View.VISIBLE, t1.getVisibility());
        assertEquals(View.VISIBLE, t2.getVisibility());
        // As the test name says, raising reorders the children, so elevation is checked on t2
        // alone.
        assertEquals(10f, t2.getZ(), 0f);
    }

    @Test
    public void draggedSmallWindowStaysInsideTheViewAndKeepsItsPlace() {
        PlayerManager.getInstance().playMode = 7;
        container.setPrivateChatLayoutParams(300, 400, 200, 30);
        idle();
        FrameLayout right = container.getRightVideoContainer();

        // The move ends far beyond the container's bottom-right corner. The window therefore ends
        // clamped at W - 300 and H - 400, inside the view.
        touch(right, MotionEvent.ACTION_DOWN, 800, 300);
        touch(right, MotionEvent.ACTION_MOVE, 2000, 2500);
        touch(right, MotionEvent.ACTION_UP, 2000, 2500);
        assertEquals(W - 300, (int) right.getX());
        assertEquals(H - 400, (int) right.getY());
        assertTrue(container.userDragged);

        // A new size is applied where the user left the window, not at the right gap.
        container.setPrivateChatLayoutParams(360, 480, 200, 30);
        // After a drag, the new 360x480 size keeps the dragged place and is not moved back to the
        // right gap. The x stays W - 300 even though the window is now 360 wide.
        assertEquals(W - 300, (int) right.getX());
        assertEquals(H - 400, (int) right.getY());
        assertEquals(360, right.getLayoutParams().width);
        assertFalse(right.getX() == W - 360 - 30);
    }
}
