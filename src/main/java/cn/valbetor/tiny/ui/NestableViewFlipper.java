/*
 * Pages through child views with swipe gestures, sliding each page in and out along one axis
 * chosen at construction (1 horizontal, 0 vertical). onInterceptTouchEvent records where a touch
 * goes down and takes over the gesture once movement along the axis clearly dominates.
 * onTouchEvent then turns the first large enough move of each gesture into showNext or
 * showPrevious. Those methods pick the matching slide animations and stop at the first and last
 * page unless auto-start is on. They then report the new page to the bound element and its Paging
 * renderable and clear the edge flags of a GroupBox page.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

import java.util.HashMap;

/**
 * 类ViewFlipper实现: 1.重写事件的拦截和点击 2.增加子组件之间的切换动画
 * 
 * @FileName: cn.valbetor.tiny.ui.NestableViewFlipper.java
 * 
 */
public class NestableViewFlipper extends ViewFlipper {
  /**
   * Compared directly against event coordinates, so this is a distance in raw pixels with no
   * density scaling.
   */
  private int touchSlop = 3;
  /**
   * Set only on ACTION_DOWN in onInterceptTouchEvent; onTouchEvent reuses them as the origin of
   * the same gesture.
   */
  private float downX, downY;
  private Context context;
  private TmlElement element;

  /**
   * Filled once by initAnimations and looked up by key, so the same Animation objects are reused
   * for every page change.
   */
  private HashMap<String, Animation> animations = new HashMap<String, Animation>();// 组件动画

  private boolean slideable = true;// 是否响应上下/左右滑动手势
  private boolean animationEnabled = true;// 是否开启组件动画
  /**
   * Compared with the shown index plus one: with 3, pages 0 and 1 get their gesture flags reset
   * but page 2 and later do not.
   */
  private int canScrollNum = -1;// 翻到该页数之前才重置子组件手势, -1 表示始终重置
  private long duration = 300;// 动画的持续时间
  /**
   * Any other value leaves the current in/out animations unchanged and makes swipes turn no page.
   */
  private int direction;// 滚动方向: 1 左右, 0 上下
  /**
   * Cleared after the first page turn of a gesture; only ACTION_DOWN (in onInterceptTouchEvent)
   * and ACTION_UP set it again, so one swipe turns at most one page.
   */
  boolean swipeReady = true;// 防止快速滑动时发生频繁翻页

  /**
   * Field initializers run before this body, so initAnimations builds every animation with the 300
   * ms duration; measuring only visible children lets the flipper size itself to the shown page.
   */
  public NestableViewFlipper(Context ctx, TmlElement element, int direction) {
    super(ctx);
    this.element = element;
    this.context = ctx;
    this.direction = direction;
    initAnimations();
    setMeasureAllChildren(false);
  }

  // 组件切换的动画初始化
  private void initAnimations() {
    // RELATIVE_TO_SELF values are fractions of the view's own size: this one starts one full width
    // to the right and ends at 0, while out_right_left goes from 0 to one width left, so both
    // pages move right to left together.
    Animation translateAnimation = null;
    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f);
    translateAnimation.setDuration(duration);
    animations.put("in_right_left", translateAnimation);

    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f);
    translateAnimation.setDuration(duration);
    animations.put("in_left_right", translateAnimation);

    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f);
    translateAnimation.setDuration(duration);
    animations.put("out_left_right", translateAnimation);

    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f);
    translateAnimation.setDuration(duration);
    animations.put("out_right_left", translateAnimation);

    // The vertical pairs work the same way on Y: in_bottom_top starts one full height below and
    // out_bottom_top leaves one height upward.
    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
        Animation.RELATIVE_TO_SELF, 0.0f);
    translateAnimation.setDuration(duration);
    animations.put("in_bottom_top", translateAnimation);

    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, -1.0f);
    translateAnimation.setDuration(duration);
    animations.put("out_bottom_top", translateAnimation);

    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
        Animation.RELATIVE_TO_SELF, 0.0f);
    translateAnimation.setDuration(duration);
    animations.put("in_top_bottom", translateAnimation);

    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 1.0f);
    translateAnimation.setDuration(duration);
    animations.put("out_top_bottom", translateAnimation);
  }

  // 重写切换，根据方向的不同来匹配动画和启用禁用动画
  @Override
  public void setDisplayedChild(int whichChild) {
    // The flag acts once: setAnimation(false) only affects this call, because it is turned back on
    // after the switch.
    if (animationEnabled) {
      // An index equal to the current one falls to the else branch and gets the backward
      // animations.
      if (whichChild > getDisplayedChild()) {
        if (direction == 1) {
          setInAnimation(animations.get("in_right_left"));
          setOutAnimation(animations.get("out_right_left"));
        }
        if (direction == 0) {
          setInAnimation(animations.get("in_bottom_top"));
          setOutAnimation(animations.get("out_bottom_top"));
        }
      } else {
        if (direction == 1) {
          setInAnimation(animations.get("in_left_right"));
          setOutAnimation(animations.get("out_left_right"));
        }
        if (direction == 0) {
          setInAnimation(animations.get("in_top_bottom"));
          setOutAnimation(animations.get("out_top_bottom"));
        }
      }
    } else {
      setInAnimation(null);
      setOutAnimation(null);
    }
    // Unlike showNext and showPrevious, jumping directly by index does not call setElementOnPaged,
    // so onpaged is not fired and the Paging page is not updated.
    super.setDisplayedChild(whichChild);
    animationEnabled = true;
  }

  /**
   * 设置组件的切换，非自动播放时到达最后一页/第一页则不再触发下一页/上一页
   */
  @Override
  public void showNext() {
    // With auto-start on, isLastChild is always false, so paging is never blocked at the last
    // page.
    if (isLastChild()) {
      return;
    }
    if (direction == 1) {
      setInAnimation(animations.get("in_right_left"));
      setOutAnimation(animations.get("out_right_left"));
    }
    if (direction == 0) {
      setInAnimation(animations.get("in_bottom_top"));
      setOutAnimation(animations.get("out_bottom_top"));
    }
    super.showNext();
    // Runs after the switch so getDisplayedChild already holds the new page index.
    setElementOnPaged(getDisplayedChild());
  }

  @Override
  public void showPrevious() {
    if (isFirstChild()) {
      return;
    }
    if (direction == 1) {
      setInAnimation(animations.get("in_left_right"));
      setOutAnimation(animations.get("out_left_right"));
    }
    if (direction == 0) {
      setInAnimation(animations.get("in_top_bottom"));
      setOutAnimation(animations.get("out_top_bottom"));
    }
    super.showPrevious();
    setElementOnPaged(getDisplayedChild());
  }

  // paging标签添加onpaged属性事件
  private void setElementOnPaged(int displayedChild) {
    // The element's renderable must be a Paging, or the cast throws ClassCastException; its
    // currentPage is kept in step with the shown index.
    element.onpaged(displayedChild);
    ((Paging) element.getRenderable()).currentPage = displayedChild;
    if ((canScrollNum == -1) || (getDisplayedChild() + 1 < canScrollNum)) {
      resetChildGesture();
    }
  }

  // 重置当前子组件的手势
  private void resetChildGesture() {
    // Only a GroupBox page has its four edge flags cleared; other child types are left as they
    // are.
    View child = getChildAt(getDisplayedChild());
    if (child instanceof GroupBox) {
      ((GroupBox) child).atRightEdge = false;
      ((GroupBox) child).atLeftEdge = false;

      ((GroupBox) child).atTopEdge = false;
      ((GroupBox) child).atBottomEdge = false;
      TinyLog.d("NestableViewFlipper", "reset group gesture");
    }
  }

  // 检查当前组件是否是最后一页
  private boolean isLastChild() {
    // Auto-start mode never reports an end page, so neither direction is blocked.
    if (isAutoStart()) {
      return false;
    } else {
      if (getDisplayedChild() == getChildCount() - 1) {
        return true;
      } else {
        return false;
      }
    }
  }

  // 检查当前组件是否是第一页
  private boolean isFirstChild() {
    if (isAutoStart()) {
      return false;
    } else {
      if (getDisplayedChild() == 0) {
        return true;
      } else {
        return false;
      }
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // When sliding is off, the flipper never intercepts and every touch goes to the children.
    if (!slideable) {
      return false;
    }
    switch (ev.getActionMasked()) {
      // The down event is not intercepted, so children still receive it; only the origin and a
      // fresh swipe permit are recorded.
      case MotionEvent.ACTION_DOWN: {
        downX = ev.getX();
        downY = ev.getY();
        swipeReady = true;
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        float move_x = ev.getX() - downX;
        float move_y = ev.getY() - downY;
        if (direction == 0) {
          // A vertical move is taken over only if it exceeds touchSlop and is over five times
          // steeper than it is wide: dy 30, dx 5 gives 6 and is taken, dx 10 gives 3 and stays
          // with the child; dx 0 gives Infinity and passes.
          return (Math.abs(move_y) > touchSlop && Math.abs(move_y) / Math.abs(move_x) > 5);
        }
        if (direction == 1) {
          return (Math.abs(move_x) > touchSlop && Math.abs(move_x) / Math.abs(move_y) > 5);
        }
      }
    }
    // Also reached by a move when direction is neither 0 nor 1, because that case falls through
    // the switch.
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!slideable) {
      return false;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE: {
        float move_x = event.getX() - downX;
        float move_y = event.getY() - downY;
        // Dragging left (negative dx) goes forward; afterward "noNext" is sent whenever the shown
        // page is the last, including when showNext was blocked because it already was.
        if (direction == 1 && Math.abs(move_x) > 0 && Math.abs(move_x) > touchSlop && swipeReady) {
          swipeReady = false;
          if (move_x < 0) {
            showNext();
            if (getDisplayedChild() == (getChildCount() - 1)) {
              this.element.onEmbedEvent("noNext");
            }
          } else {
            showPrevious();
          }
        }
        if (direction == 0 && Math.abs(move_y) > 0 && Math.abs(move_y) > touchSlop && swipeReady) {
          swipeReady = false;
          // On the vertical axis a downward drag (dy >= 0) shows the next page and an upward drag
          // the previous one; no "noNext" event is sent here.
          if (move_y >= 0) {
            showNext();
          } else {
            showPrevious();
          }
        }
        break;
      }
      // Re-arms the one-turn-per-gesture guard so the next swipe can turn a page again.
      case MotionEvent.ACTION_UP:
        swipeReady = true;
        break;
      default:
        break;
    }
    return true;
  }

  public void setSlideable(boolean slideable) {
    this.slideable = slideable;
  }

  public void setCanScrollNum(int canScrollNum) {
    this.canScrollNum = canScrollNum;
  }

  /**
   * Consumed by the next setDisplayedChild call, which then turns animation back on.
   */
  public void setAnimation(boolean animation) {
    animationEnabled = animation;
  }

}
