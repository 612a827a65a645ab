/*
 * Shows four coloured text views that fade out one after another in an endless loop, with the
 * layout split into equal top and bottom rows. The constructor inflates the layout into this view,
 * finds the four views and two rows, and posts the animation start to the element context's
 * handler. Each view gets its own repeating fade inside its own AnimatorSet, and the sets start a
 * quarter second apart so the fades run staggered. setParam changes the views' background colours
 * from colour strings.
 */
package cn.valbetor.embed.teloadingview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;

/**
 * LoadingView
 *
 */

public class LoadingViewEmbed2 extends Embed {
    private final static String TAG = LoadingViewEmbed2.class.getSimpleName();

    private TextView mTextView1; //文本显示
    private TextView mTextView2; //文本显示
    private TextView mTextView3; //文本显示
    private TextView mTextView4; //文本显示
    private LinearLayout mLoadTopLL; //自定义loading
    private LinearLayout mLoadBottomLL; //自定义loading
    private ObjectAnimator alpha1;
    private ObjectAnimator alpha2;
    private ObjectAnimator alpha3;
    private ObjectAnimator alpha4;

    private AnimatorSet animatorSet1;
    private AnimatorSet animatorSet2;
    private AnimatorSet animatorSet3;
    private AnimatorSet animatorSet4;

    public LoadingViewEmbed2(Context context, TmlElement element) {
        super(context, element);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = inflater.inflate(R.layout.loding2, this);
        mTextView1 = (TextView) myView.findViewById(R.id.text_1);
        mTextView2 = (TextView) myView.findViewById(R.id.text_2);
        mTextView3 = (TextView) myView.findViewById(R.id.text_3);
        mTextView4 = (TextView) myView.findViewById(R.id.text_4);

        mLoadTopLL = (LinearLayout) myView.findViewById(R.id.loadTopLL);
        mLoadBottomLL = (LinearLayout) myView.findViewById(R.id.loadBottomLL);

        element.getContext().getHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        do_Animation();
                    }
                }
        );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Splits the measured height between the two rows: a view 300 pixels tall gives rows 150
        // tall. The parameters change after this measure pass, so the new sizes apply the next
        // time the children are measured.
        mLoadTopLL.getLayoutParams().width = getMeasuredWidth();
        mLoadTopLL.getLayoutParams().height = getMeasuredHeight() / 2;
        mLoadBottomLL.getLayoutParams().width = getMeasuredWidth();
        mLoadBottomLL.getLayoutParams().height = getMeasuredHeight() / 2;
    }

    private void do_Animation() {
        // Starting at alpha 0 keeps each delayed view hidden until its fade begins.
        mTextView1.setAlpha(0.0f);
        alpha1 = ObjectAnimator.ofFloat(mTextView1, "alpha", 1.0f, 0.0f);
        alpha1.setDuration(250);//执行时间
        alpha1.setInterpolator(new LinearInterpolator());
        alpha1.setRepeatCount(ObjectAnimator.INFINITE);//重复次数
        mTextView2.setAlpha(0.0f);
        alpha2 = ObjectAnimator.ofFloat(mTextView2, "alpha", 1.0f, 0.0f);
        alpha2.setDuration(250);//执行时间
        alpha2.setInterpolator(new LinearInterpolator());
        alpha2.setRepeatCount(ObjectAnimator.INFINITE);//重复次数

        mTextView3.setAlpha(0.0f);
        alpha3 = ObjectAnimator.ofFloat(mTextView3, "alpha", 1.0f, 0.0f);
        alpha3.setDuration(250);//执行时间
        alpha3.setInterpolator(new LinearInterpolator());
        alpha3.setRepeatCount(ObjectAnimator.INFINITE);//重复次数
        mTextView4.setAlpha(0.0f);
        alpha4 = ObjectAnimator.ofFloat(mTextView4, "alpha", 1.0f, 0.0f);
        alpha4.setDuration(250);//执行时间
        alpha4.setInterpolator(new LinearInterpolator());
        alpha4.setRepeatCount(ObjectAnimator.INFINITE);//重复次数


        animatorSet1 = new AnimatorSet();
        animatorSet1.play(alpha1);
        // AnimatorSet.setDuration applies to its children, so this 1000 ms replaces the 250 ms set
        // on alpha1 above; the same holds for the other three sets.
        animatorSet1.setDuration(1000);
        animatorSet1.start();

        animatorSet2 = new AnimatorSet();
        animatorSet2.play(alpha2);
        animatorSet2.setDuration(1000);
        // Start delays of 0, 250, 500 and 750 ms put the four fades a quarter of each 1000 ms
        // cycle apart.
        animatorSet2.setStartDelay(250);
        animatorSet2.start();

        animatorSet3 = new AnimatorSet();
        animatorSet3.play(alpha3);
        animatorSet3.setDuration(1000);
        animatorSet3.setStartDelay(500);
        animatorSet3.start();

        animatorSet4 = new AnimatorSet();
        animatorSet4.play(alpha4);
        animatorSet4.setDuration(1000);
        animatorSet4.setStartDelay(750);
        animatorSet4.start();

    }

    @Override
    public void setParam(String pname, String pval) {
        super.setParam(pname, pval);
        // color1 sets all four backgrounds and color2 to color4 each set one, so a color1 that
        // arrives later overwrites the single-view colours. Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        if (pname.equals("color1")) {
            mTextView1.setBackgroundColor(Color.parseColor(pval));
            mTextView2.setBackgroundColor(Color.parseColor(pval));
            mTextView3.setBackgroundColor(Color.parseColor(pval));
            mTextView4.setBackgroundColor(Color.parseColor(pval));
        } else if (pname.equals("color2")) {
            mTextView2.setBackgroundColor(Color.parseColor(pval));
        } else if (pname.equals("color3")) {
            mTextView3.setBackgroundColor(Color.parseColor(pval));
        } else if (pname.equals("color4")) {
            mTextView4.setBackgroundColor(Color.parseColor(pval));
        }
    }

}
