/*
 * Animates a Pythagoras tree fractal that grows one level at a time. A Timer posts a message every
 * 300 ms after a 100 ms delay; the Handler, bound to the thread that created the view, raises
 * depth and invalidates until depth passes 20, then cancels the timer. dispatchDraw starts the
 * recursion from a 250-pixel base at the bottom center set by onSizeChanged, and drawTree draws
 * one square per call and recurses into two branches.
 */
package cn.valbetor.tiny.ui.embed.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;

import java.util.Timer;
import java.util.TimerTask;

public class PythagorasTree extends Embed {
	
	private int depth = 0;

	private double originX = 100D;
	private double originY = 100D;
	private double branchAngle = Math.PI / 6D;
	
	public PythagorasTree(Context context, TmlElement element) {
		super(context, element);
		
		// Field initializers run right after super returns, so timer and timerTask declared below
		// already exist here.
		timer.schedule(timerTask, 100, 300);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The base starts at the horizontal center on the bottom edge and runs 250 pixels to the
		// right.
		originY = h;
		originX = w / 2.0;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		drawTree(canvas, originX, originY, originX + 250, originY, depth);
	}
	
	private void drawTree(Canvas canvas, double x1, double y1, double x2, double y2, int depth) {
		// 这里面才是真正的绘制方法
		if (depth > 0) {
			// 用三角函数算出两个直角边
			double a = distance(x1, y1, x2, y2); // a边
			double theta = angle(x1, y1, x2, y2);// 上一个部分跟X轴的正方向的角度
			// Corners follow by rotation: x4 is x1 turned -90 degrees at length a, and x3 is the
			// diagonal at -45 degrees with length a times root 2. For base (0,0) to (250,0), theta
			// is 0, giving x4 = (0,-250) and x3 = (250,-250), a square rising upward on screen.
			double x3 = x1
					+ Math.cos(theta - (Math.PI / 4.0)) * Math.sqrt(2) * a; // 对角顶点
			double y3 = y1 + Math.sin(theta - (Math.PI / 4.0)) * Math.sqrt(2)
					* a; // 对角顶点
			double x4 = x1 + Math.cos(theta - (Math.PI / 2.0)) * a; // a同级的直角边
			double y4 = y1 + Math.sin(theta - (Math.PI / 2.0)) * a; // a同级的直角边
			
			int[] aryX = new int[] { (int)x1, (int)x2, (int)x3, (int)x4 };
			int[] aryY = new int[] { (int)y1, (int)y2, (int)y3, (int)y4 };
			
			// 绘制四边形
			Path ply = new Path();
			ply.moveTo((float)x1, (float)y1);
			ply.lineTo((float)x2, (float)y2);
			ply.lineTo((float)x3, (float)y3);
			ply.lineTo((float)x4, (float)y4);
			ply.close();
			
			Paint p1 = new Paint();
			p1.setColor(Color.CYAN);
			// depth counts the levels still to draw, so the root square gets the lowest alpha and
			// each deeper level is more opaque, up to 99 at the last level.
			p1.setAlpha(100 - depth);//设置透明度
			canvas.drawPath(ply, p1);
			
			// x5,y5 is the apex of a right triangle on the top side x4 to x3: with a branch angle
			// of 30 degrees and a = 250, the left leg is about 216.5 and the right leg 125.
			double x5 = x4 + Math.cos(theta - branchAngle)
					* Math.cos(branchAngle) * a; // 分叉基点的x坐标
			double y5 = y4 + Math.sin(theta - branchAngle)
					* Math.cos(branchAngle) * a; // 分叉基点的y坐标

			// The left child square stands on x4 to x5 and the right on x5 to x3, each drawn with
			// one less level.
			drawTree(canvas, x4, y4, x5, y5, depth - 1);

			drawTree(canvas, x5, y5, x3, y3, depth - 1);
		}
	}
	
	private double angle(double x1, double y1, double x2, double y2) {
		double theta = 0;
		// Equal x values are handled apart to avoid dividing by zero; identical points fall
		// through with theta 0.
		if (x1 == x2) {
			if (y1 > y2) {
				// 上
				theta = 3 * (Math.PI / 2.0);
			} else if (y2 > y1) {
				// 下
				theta = (Math.PI / 2.0);
			}
		} else {
			// atan alone only covers -90 to 90 degrees, so leftward directions add pi, e.g. from
			// (0,0) to (-1,0) atan gives 0, which becomes pi.
			theta = Math.atan((y2 - y1) / (x2 - x1));
			if (x2 > x1) {
				// 右
			} else if (x2 < x1) {
				// 左
				theta += Math.PI;
			}
		}
		
		return theta;
	}

	private double distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// depth is raised only while it is 20 or less, so the last frame draws 21 levels
			// before the timer stops.
			if (msg.what == 1){
				if(depth>20){
					timer.cancel();
					return;
				}
				depth++;
				invalidate();
			}
			
			super.handleMessage(msg);
		}
	};
	
	Timer timer = new Timer();
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	};
}
