/*
 * Custom Android view that draws a one-minute scrolling history of up and down vote shares, a pair
 * of live bars for the current shares, count labels on an axis, percentage readouts and a status
 * overlay. Callers feed it through setVotes, through onVoteUp and onVoteDown for the user's own
 * votes, and through the pause, stop, resume and connection methods. Each setVotes call made while
 * LIVE pushes the shares shown until then onto a newest-first sample list. onDraw reads that list
 * and the current counts against one clock value, eases changes over a second, and asks for
 * another draw 10 ms after each pass. When the event is not LIVE, or the shared connection_lost
 * flag of RatingsFragment is set, the clock freezes at pause_time and a translucent status overlay
 * is drawn on top.
 */
package com.zenvilin.yougov;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

public class RatingsGraphView extends View
{
  /**
   * Moment of the latest setVotes call, or of construction. onDraw measures the one-second
   * transitions of the live bars, the history scale and the axis labels from this moment.
   */
  private long last_update_time;
  /**
   * Current vote counts. onDraw divides them by total_votes to get the shares in the live bars, so
   * 30 up votes out of 120 participants fill a quarter of the upper half.
   */
  private float up_votes = 0.0f;
  private float down_votes = 0.0f;
  /**
   * Participant count, kept at 1 or more by every setter so the shares never divide by zero.
   * last_total_votes holds the value it replaced, and the history scale and axis labels slide from
   * that value toward the new count.
   */
  private int total_votes = 1;
  private int last_total_votes = 1;
  private String up_label = "Agree";
  private String down_label = "Disagree";
  /**
   * Times of the user's own up and down votes, 0 before any. Whichever is larger counts as the
   * latest vote, and its check mark shows for vote_interval milliseconds after it.
   */
  private long up_vote_time = 0;
  private long down_vote_time = 0;
  /**
   * How long, in milliseconds, an own vote stays marked; setVotePersistence replaces it with any
   * positive value.
   */
  private long vote_interval = 8000;
  /**
   * Flags kept in slot 4 of each sample, where 0 means no own vote. RECEIVED marks the first
   * sample taken after a vote, and PERSISTS marks each later one while that same vote is still
   * within vote_interval. onDraw draws both kinds the same way.
   */
  private static long UP_VOTE_RECEIVED = 1;
  private static long DOWN_VOTE_RECEIVED = 2;
  private static long UP_VOTE_PERSISTS = 3;
  private static long DOWN_VOTE_PERSISTS = 4;
  
  /**
   * History samples, newest at index 0. Each holds the time it was taken, the up and down shares
   * as fixed-point numbers scaled by 10000, the participant count they came from, and an own-vote
   * flag.
   */
  private List<long[]> previous_results;
  /**
   * Only LIVE draws with the running clock; every other state freezes it and adds an overlay.
   */
  private RatingsFragment.EventState state = RatingsFragment.EventState.PUBLISHED;
  /**
   * Clock value onDraw uses in place of the current time whenever the state is not LIVE or the
   * connection is lost, which halts scrolling and animation at that moment.
   */
  private long pause_time = 0;
  
  /**
   * One Paint is reconfigured step by step throughout onDraw. Style, color, alpha, text size,
   * alignment and color filter all carry over to later draws, so moving or removing a setter
   * changes how later parts look.
   */
  private Paint paint;
  /**
   * Check-mark image, tinted to the up or down color through a color filter each time it is drawn.
   */
  private Bitmap check;

  /**
   * The layout sizes below are fractions of the view width, vertical ones such as borders and
   * insets included, so everything scales with width. Across the width sit a left margin of 0.01,
   * the graph, a live column of 0.1 and a right margin of 0.12. At 1000 px wide the graph ends at
   * 780, the live column spans 780 to 880, and the percentages sit between 880 and 1000.
   */
  private static float LEFT_MARGIN_SIZE = 0.01f;
  
  private static float LIVE_BAR_SIZE = 0.1f;
  /**
   * Share of the live column that each live bar fills, centred. At 1000 px the bars span 805 to
   * 855 inside the 780 to 880 column, after half a border is taken off each side.
   */
  private static float LIVE_BAR_FILL_RATIO = 0.55f;
  /**
   * Largest fraction of its available width that fitted text may take once its size is scaled
   * down.
   */
  private static float TEXT_FIT_RATIO = 0.8f;
  private static float MAX_LABEL_SIZE = 0.04f;
  private static float TEXT_VERTICAL_INSET = 0.02f;
  private static float RIGHT_MARGIN_SIZE = 0.12f;
  private static float BORDER_WIDTH = 0.005f;
  private static float MIDLINE_WIDTH = 0.002f;
  private static float HAIRLINE_WIDTH = 0.0007f;
  private static float BAR_WIDTH = 0.004f;
  private static float NET_WIDTH = 0.008f;
  private static float NET_MAX_RANGE = 0.9f;
  /**
   * Fraction of the text size left below the baseline, so text is placed with its baseline 82% of
   * the way down its box.
   */
  private static float TEXT_DRAW_OFFSET = 0.18f;
  private static float CHECK_SIZE = 0.03f;
  private static float GRAPH_CHECK_SIZE = 0.013f;
  private static float CHECK_BAR_OFFSET = 0.5f;

  /**
   * Milliseconds of history spread across the graph width; a sample this old reaches the left
   * edge.
   */
  private static long GRAPH_DURATION = 60000;
  /**
   * After each update, the live bars and the history scale both ease over this one second.
   */
  private static long ANIMATE_TIME = 1000;
  private static long VOTE_ANIMATE_TIME = 1000;
  
  /**
   * Its top byte 0x70 gives the alpha of the label backgrounds in two ways. Masking a color with
   * the whole value keeps the color's red, green and blue through the all-ones low bytes, and
   * dividing by 0x01000000 yields 112.
   */
  private static int LABEL_BACKGROUND_ALPHA = 0x70FFFFFF;
  /**
   * Number of count labels drawn on each side of the midline.
   */
  private static int LABEL_COUNT = 6;
  

  public RatingsGraphView(Context context)
  {
    super(context);
    init();
  }
  
  public RatingsGraphView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }
  
  public RatingsGraphView(Context context, AttributeSet attrs, int def_style)
  {
    super(context, attrs, def_style);
    init();
  }
  
  /**
   * Shared by all three constructors.
   */
  private void init()
  {
    this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.paint.setTypeface(Typeface.DEFAULT_BOLD);
    
    // With no history yet, the first draws grow the bars from zero over a second counted from
    // here.
    this.last_update_time = System.currentTimeMillis();
    this.previous_results = new LinkedList<long[]>();
    // Loaded once and reused by every draw.
    this.check = BitmapFactory.decodeResource(getResources(), R.drawable.check);
  }
  
  /**
   * Sets the state the view starts in. Any state other than LIVE also fixes pause_time, so the
   * frozen clock has a value before the first draw.
   */
  public void setInitialState(RatingsFragment.EventState initial_state)
  {
    this.state = initial_state;
    
    if(initial_state != RatingsFragment.EventState.LIVE)
    {
      this.pause_time = System.currentTimeMillis();
    } // if
  } // setInitialState(EventState)
  
  /**
   * Freezes a live event and clears the lost-connection flag; any other state is left as it is.
   */
  public void pause()
  {
    // connection_lost is a static field of RatingsFragment, so clearing it here affects everything
    // that reads it.
    RatingsFragment.connection_lost = false;
    
    if(this.state == RatingsFragment.EventState.LIVE)
    {
      Log.d("dtw", "event pause");
      
      // Runs while the state is still LIVE, so the shares shown until now are pushed as a last
      // sample before the live bars drop to zero. Once the state has changed, setVotes would
      // record nothing.
      this.setVotes(0, 0, this.total_votes);
      
      this.state = RatingsFragment.EventState.PAUSED;
      this.pause_time = System.currentTimeMillis();
    } // if
  } // pause()
  
  /**
   * Moves any other state to STOPPED and freezes the clock, keeping the counts and the history as
   * they were.
   */
  public void stop()
  {
    RatingsFragment.connection_lost = false;
    
    if(this.state != RatingsFragment.EventState.STOPPED)
    {
      this.state = RatingsFragment.EventState.STOPPED;
      this.pause_time = System.currentTimeMillis();
    } // if
  } // stop()

  /**
   * Going live again empties the history, so the graph restarts from the live column; a view that
   * is already LIVE keeps its samples.
   */
  public void resume()
  {
    if(this.state != RatingsFragment.EventState.LIVE)
    {
      this.previous_results.clear();
      this.state = RatingsFragment.EventState.LIVE;
    } // if
  } // resume()
  
  /**
   * Zero or negative values are ignored, so the previous interval stays.
   */
  public void setVotePersistence(long persistence)
  {
    if(persistence > 0) this.vote_interval = persistence;
  } // setVotePersistence(long)
  
  /**
   * Sets both the current and the previous participant count, clamped to at least 1, so no scale
   * transition plays at the start.
   */
  public void setInitialUsers(int total)
  {
    this.total_votes = Math.max(total, 1);
    this.last_total_votes = this.total_votes;
  } // setInitialUsers(int)
  
  /**
   * The labels change only if both are given; a single null leaves both as they were.
   */
  public void setLabels(String up, String down)
  {
    if(up != null && down != null)
    {
      this.up_label = up;
      this.down_label = down;
    } // if
  } // setLabels(String, String)
  
  /**
   * Sets the shared lost-connection flag. Losing the connection while LIVE freezes the clock at
   * this moment. Regaining it needs no reset, because onDraw reads the real time again once the
   * flag clears.
   */
  public void setConnectionState(boolean connected)
  {
    RatingsFragment.connection_lost = !connected;
    
    if(this.state == RatingsFragment.EventState.LIVE && !connected)
    {
      this.pause_time = System.currentTimeMillis();
    } // if
  } // setConnectionState(boolean)
  
  /**
   * Takes new vote counts and a new participant total. While LIVE it first records the values
   * shown until now, stamped with the current time, and then stores the new ones. onDraw eases the
   * live bars from that recorded sample to the new shares over a second.
   */
  public void setVotes(float up, float down, int total)
  {
    // Receiving counts means the connection works, so the lost-connection flag is cleared.
    RatingsFragment.connection_lost = false;

    long vote = 0;
    
    this.last_update_time = System.currentTimeMillis();
    
    // The flag reflects an own vote only if that vote is the latest one and is still within
    // vote_interval of this update; otherwise it stays 0.
    if(this.up_vote_time > this.down_vote_time
      && this.up_vote_time + this.vote_interval > this.last_update_time)
    {
      // If the newest stored sample already marks an up vote, this one continues it; otherwise it
      // is the first sample after the vote.
      if(this.previous_results.size() > 0
          && (this.previous_results.get(0)[4] == UP_VOTE_RECEIVED
              || this.previous_results.get(0)[4] == UP_VOTE_PERSISTS))
      {
        vote = UP_VOTE_PERSISTS;
      } // if
      else
      {
        vote = UP_VOTE_RECEIVED;
      } // else
    } // if
    else if(this.down_vote_time > this.up_vote_time
        && this.down_vote_time + this.vote_interval > this.last_update_time)
    {
      if(this.previous_results.size() > 0
          && (this.previous_results.get(0)[4] == DOWN_VOTE_RECEIVED
              || this.previous_results.get(0)[4] == DOWN_VOTE_PERSISTS))
      {
        vote = DOWN_VOTE_PERSISTS;
      } // if
      else
      {
        vote = DOWN_VOTE_RECEIVED;
      } // else
    } // else if
    
    if(this.state == RatingsFragment.EventState.LIVE)
    {
      // Shares are stored scaled by 10000 and truncated, so 30 up votes of 120 participants become
      // 2500. The stored total lets onDraw rescale old samples when the participant count changes.
      this.previous_results.add(0, new long[] {
        this.last_update_time,
        (long) (this.up_votes * 10000 / this.total_votes),
        (long) (this.down_votes * 10000 / this.total_votes),
        this.total_votes,
        vote });
    } // if
    
    // The new counts replace the old ones only after the old ones have been recorded. The total is
    // clamped to at least 1, and its old value is kept for the scale animation.
    this.up_votes = up;
    this.down_votes = down;
    this.last_total_votes = this.total_votes;
    this.total_votes = Math.max(total, 1);
  } // setVotes(float, float, int)
  
  /**
   * Records the user's up vote for the check-mark display and for the flags of later samples.
   */
  public void onVoteUp()
  {
    long current_time = System.currentTimeMillis();
    if(this.up_vote_time > this.down_vote_time
      && this.up_vote_time + this.vote_interval > current_time)
    {
      // A repeat up vote made while the previous one is still shown restarts the interval half an
      // animation time in the past. That puts the check's alpha straight at full, so the mark does
      // not fade in again. A new or switched vote starts at the current time and fades in.
      this.up_vote_time = current_time - RatingsGraphView.VOTE_ANIMATE_TIME / 2;
    } // if
    else
    {
      this.up_vote_time = current_time;
    } // else
  } // onVoteUp()
  
  /**
   * Mirror of onVoteUp for the down side.
   */
  public void onVoteDown()
  {
    long current_time = System.currentTimeMillis();
    if(this.down_vote_time > this.up_vote_time
      && this.down_vote_time + this.vote_interval > current_time)
    {
      this.down_vote_time = current_time - RatingsGraphView.VOTE_ANIMATE_TIME / 2;
    } // if
    else
    {
      this.down_vote_time = current_time;
    } // else
  } // onVoteDown()
  
  /**
   * Draws the whole view from the stored state against one clock value, in layers: live bars and
   * checks, history bars, label backgrounds and text, axis count labels, right-margin percentages,
   * margins and borders, then the status overlay. Later layers paint over earlier ones, so the
   * order decides what stays visible.
   */
  @Override
  public void onDraw(Canvas canvas)
  {
    float width = this.getWidth();
    float height = this.getHeight();
    long current_time = System.currentTimeMillis();
    
    // Outside LIVE, or with no connection, every time-based value is computed at pause_time, so
    // the history and the animations stay still.
    if(this.state != RatingsFragment.EventState.LIVE || RatingsFragment.connection_lost)
    {
      current_time = this.pause_time;
    } // if
    
    float up_prog = this.up_votes / this.total_votes;
    float down_prog = this.down_votes / this.total_votes;
    
    // Drops the oldest sample only while the sample after it is also past the window, so one
    // sample beyond the left edge is kept for interpolation. With ages of 10, 50, 65 and 70 s, the
    // 70 s sample goes and the 65 s one stays, because the next one, at 50 s, is inside.
    while(this.previous_results.size() > 1
        && this.previous_results.get(this.previous_results.size() - 2)[0] < current_time - GRAPH_DURATION)
    {
      this.previous_results.remove(this.previous_results.size() - 1);
    } // while
    
    if(this.previous_results.size() > 0)
    {
      long[] prev = this.previous_results.get(0);
      
      // Blends linearly from the newest stored shares to the current ones over ANIMATE_TIME after
      // the update. The two weights add to 1, and once the second is over they are 1 and 0. At 250
      // ms, a new share of 0.6 after a stored 0.2 gives 0.6 × 0.25 + 0.2 × 0.75 = 0.3.
      up_prog = up_prog * Math.min((float) (current_time - this.last_update_time) / ANIMATE_TIME, 1)
          + prev[1] / 10000f * Math.max((float) (this.last_update_time - current_time) / ANIMATE_TIME + 1, 0);
      down_prog = down_prog * Math.min((float) (current_time - this.last_update_time) / ANIMATE_TIME, 1)
          + prev[2] / 10000f * Math.max((float) (this.last_update_time - current_time) / ANIMATE_TIME + 1, 0);
    } // if
    else
    {
      // With no history, the bars grow from zero to the current shares over the same second.
      up_prog *= Math.min((float) (current_time - this.last_update_time) / ANIMATE_TIME, 1);
      down_prog *= Math.min((float) (current_time - this.last_update_time) / ANIMATE_TIME, 1);
    } // else
    
    // Net ratio from −1 to 1, equal to (up − down) / (up + down); up 0.3 and down 0.1 give 0.5.
    // The 1/total floor keeps the division finite when both shares are zero, which gives 0.
    float net_prog = (up_prog - down_prog) / Math.max(up_prog + down_prog, 1f / this.total_votes);
    
    this.paint.setStyle(Paint.Style.STROKE);
    
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_average));
    this.paint.setStrokeWidth(RatingsGraphView.NET_WIDTH * width);
    
    this.paint.setStyle(Paint.Style.FILL);
    
    // The up live bar rises from the midline by its share of the half height less the border; at
    // share 1 it reaches the inner edge of the top border.
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_up));
    canvas.drawRect((1 - RatingsGraphView.LIVE_BAR_SIZE
          * (0.5f + RatingsGraphView.LIVE_BAR_FILL_RATIO / 2)
          - RatingsGraphView.RIGHT_MARGIN_SIZE + RatingsGraphView.BORDER_WIDTH / 2) * width,
      height / 2 - (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * up_prog,
      (1 - RatingsGraphView.LIVE_BAR_SIZE
          * (0.5f - RatingsGraphView.LIVE_BAR_FILL_RATIO / 2)
          - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2) * width,
      height / 2,
      this.paint);
    
    // Down live bar, mirrored below the midline.
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_down));
    canvas.drawRect((1 - RatingsGraphView.LIVE_BAR_SIZE
          * (0.5f + RatingsGraphView.LIVE_BAR_FILL_RATIO / 2)
          - RatingsGraphView.RIGHT_MARGIN_SIZE + RatingsGraphView.BORDER_WIDTH / 2) * width,
      height / 2,
      (1 - RatingsGraphView.LIVE_BAR_SIZE
          * (0.5f - RatingsGraphView.LIVE_BAR_FILL_RATIO / 2)
          - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2) * width,
      height / 2 + (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * down_prog,
      this.paint);
    
    this.paint.setStyle(Paint.Style.FILL);
    this.paint.setTextAlign(Paint.Align.CENTER);
    this.paint.setTextSize(RatingsGraphView.MAX_LABEL_SIZE * width * 3.0f / 2);
    
    // Check for the latest own vote while it is within vote_interval. Its alpha is a tent centred
    // on the middle of the interval and clipped to 0–255. With 8000 ms it rises from 0 to 255 over
    // the first 500 ms, stays full, and falls back to 0 over the last 500 ms.
    if(this.up_vote_time + this.vote_interval > current_time
      && this.up_vote_time > this.down_vote_time)
    {
      this.paint.setAlpha(Math.max(0, Math.min(255, (int) (
        255 * this.vote_interval / RatingsGraphView.VOTE_ANIMATE_TIME
          - 255f * Math.abs(this.up_vote_time
            + this.vote_interval / 2 - current_time) * 2
          / RatingsGraphView.VOTE_ANIMATE_TIME))));
      // Multiplying by 0 and adding the up color paints the check in that color while it keeps its
      // own transparency.
      this.paint.setColorFilter(new LightingColorFilter(0x00000000,
          this.getContext().getResources().getColor(R.color.ratings_up)));
      
      // Placed over the centre of the live column as one CHECK_SIZE square, lifted half its size
      // above the top of the up bar, so it rides with the animated share.
      canvas.drawBitmap(this.check, new Rect(0,  0, check.getWidth(),  check.getHeight()),
          new RectF(
            (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE / 2
              - RatingsGraphView.CHECK_SIZE / 2) * width,
            height / 2 - (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * up_prog
              - RatingsGraphView.CHECK_SIZE * width * (1 + RatingsGraphView.CHECK_BAR_OFFSET),
            (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE / 2
              + RatingsGraphView.CHECK_SIZE / 2) * width,
            height / 2 - (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * up_prog
              - RatingsGraphView.CHECK_SIZE * width * RatingsGraphView.CHECK_BAR_OFFSET
          ),
          this.paint);
      // Cleared so that later draws are not tinted.
      this.paint.setColorFilter(null);
    } // if
    
    // Down check, drawn below the bottom of the down bar.
    if(this.down_vote_time + this.vote_interval > current_time
      && this.down_vote_time > this.up_vote_time)
    {
      this.paint.setAlpha(Math.max(0, Math.min(255, (int) (
        255 * this.vote_interval / RatingsGraphView.VOTE_ANIMATE_TIME
          - 255f * Math.abs(this.down_vote_time
            + this.vote_interval / 2 - current_time) * 2
          / RatingsGraphView.VOTE_ANIMATE_TIME))));
      this.paint.setColorFilter(new LightingColorFilter(0x00000000,
          this.getContext().getResources().getColor(R.color.ratings_down)));
      
      canvas.drawBitmap(this.check, new Rect(0,  0, check.getWidth(),  check.getHeight()),
          new RectF(
            (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE / 2
              - RatingsGraphView.CHECK_SIZE / 2) * width,
            height / 2 + (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * down_prog
              + RatingsGraphView.CHECK_SIZE * width * RatingsGraphView.CHECK_BAR_OFFSET,
            (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE / 2
              + RatingsGraphView.CHECK_SIZE / 2) * width,
            height / 2 + (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * down_prog
              + RatingsGraphView.CHECK_SIZE * width * (1 + RatingsGraphView.CHECK_BAR_OFFSET)
          ),
          this.paint);
      this.paint.setColorFilter(null);
    } // if

    this.paint.setStyle(Paint.Style.STROKE);
    this.paint.setStrokeJoin(Paint.Join.BEVEL);
    
    // Values of the previous, newer point as the loop walks from newest to oldest. They start at
    // the live bars' values at time progress 0, and the interpolation for a sample past the edge
    // reads them.
    float last_up_prog = up_prog;
    float last_down_prog = down_prog;
    float last_time_prog = 0;
    float last_net_prog = net_prog;
    
    Path net_path = new Path();
    // History x positions start at the left edge of the live column at time progress 0 and move
    // left by the graph's inner width times that progress. At 1000 px wide that width is 767.5, so
    // a 30 s old sample, at progress 0.5, sits at 780 − 383.75 = 396.25.
    net_path.moveTo(
      (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE) * width
      - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
        - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2) * width
        * last_time_prog,
      height / 2 - (height / 2 - RatingsGraphView.NET_WIDTH * width) * last_net_prog);
    
    for(long[] prev : this.previous_results)
    {
      // Age as a fraction of GRAPH_DURATION; a sample stamped after the clock value counts as age
      // 0.
      float prev_time_prog = (float) Math.max(current_time - prev[0], 0) / GRAPH_DURATION;
      // Turns the stored shares back into fractions, so 2500 becomes 0.25.
      float prev_up_prog = prev[1] / 10000f;
      float prev_down_prog = prev[2] / 10000f;
      
      // Only the oldest sample can lie past the left edge, because the pruning above keeps just
      // one sample beyond the window. Its value is interpolated linearly toward the newer
      // neighbour at time_prog 1, here for the net ratio and again after rescaling, where its x
      // is clamped. For example, a newer 0.5 at 0.9 and this 0.2 at 1.2 give 0.4 at the edge.
      // last_time_prog is at most 1, so the divisor stays positive.
      if(prev_time_prog > 1)
      {
        prev_up_prog =
            (prev_time_prog - 1) * last_up_prog / (prev_time_prog - last_time_prog)
            + (1 - last_time_prog) * prev_up_prog / (prev_time_prog - last_time_prog);
        prev_down_prog =
            (prev_time_prog - 1) * last_down_prog / (prev_time_prog - last_time_prog)
            + (1 - last_time_prog) * prev_down_prog / (prev_time_prog - last_time_prog);
      } // if
      
      // Net ratio of the sample. Its floor uses the larger of the current and the sample's
      // participant count, so two zero shares give 0.
      float prev_net_prog = (prev_up_prog - prev_down_prog)
        / Math.max(prev_up_prog + prev_down_prog, 1f / Math.max(this.total_votes, prev[3]));
      
      // Redraws the sample on the current scale. The stored share times its stored total gives
      // about its vote count, which is divided by the participant count as it eases from
      // last_total_votes to total_votes over a second. A share of 0.5 of 200 participants draws as
      // 0.25 once the total has reached 400, so older bars shrink as more people join.
      prev_up_prog = prev[1] / 10000f * prev[3] /
          (this.total_votes * Math.min(current_time - this.last_update_time, RatingsGraphView.VOTE_ANIMATE_TIME)
              / (float) RatingsGraphView.VOTE_ANIMATE_TIME
            + this.last_total_votes
              * Math.max(RatingsGraphView.VOTE_ANIMATE_TIME - current_time + this.last_update_time, 0)
              / (float) RatingsGraphView.VOTE_ANIMATE_TIME);
      prev_down_prog = prev[2] / 10000f * prev[3] /
          (this.total_votes * Math.min(current_time - this.last_update_time, RatingsGraphView.VOTE_ANIMATE_TIME)
              / (float) RatingsGraphView.VOTE_ANIMATE_TIME
            + this.last_total_votes
              * Math.max(RatingsGraphView.VOTE_ANIMATE_TIME - current_time + this.last_update_time, 0)
              / (float) RatingsGraphView.VOTE_ANIMATE_TIME);
      
      if(prev_time_prog > 1)
      {
        prev_up_prog =
            (prev_time_prog - 1) * last_up_prog / (prev_time_prog - last_time_prog)
            + (1 - last_time_prog) * prev_up_prog / (prev_time_prog - last_time_prog);
        prev_down_prog =
            (prev_time_prog - 1) * last_down_prog / (prev_time_prog - last_time_prog)
            + (1 - last_time_prog) * prev_down_prog / (prev_time_prog - last_time_prog);
        
        prev_time_prog = 1;
      } // if
      
      // Each sample is a thin vertical bar at its time position, drawn from the midline in the up
      // color above it and the down color below it.
      this.paint.setStrokeWidth(RatingsGraphView.BAR_WIDTH * width);
      
      this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_up));
      canvas.drawLine((1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE) * width
              - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                  - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2)
                * width * prev_time_prog,
          height / 2 - (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * prev_up_prog,
          (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE) * width
              - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                  - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2)
                * width * prev_time_prog,
          height / 2,
          this.paint);
      
      this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_down));
      canvas.drawLine((1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE) * width
              - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                  - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2)
                * width * prev_time_prog,
          height / 2,
          (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE) * width
              - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                  - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2)
                * width * prev_time_prog,
          height / 2 + (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * prev_down_prog,
          this.paint);
      
      net_path.lineTo(
          (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE) * width
          - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
            - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2) * width
              * prev_time_prog,
          height / 2 - (height / 2 - RatingsGraphView.NET_WIDTH * width) * prev_net_prog);
      
      // Samples taken during an own vote get a small mark at the tip of the matching bar. A
      // background-colored square of half GRAPH_CHECK_SIZE clears the bar's end, and the tinted
      // check is drawn over it.
      if(prev[4] == UP_VOTE_RECEIVED || prev[4] == UP_VOTE_PERSISTS)
      {
        this.paint.setColor(this.getContext().getResources().getColor(R.color.background));
        
        canvas.drawRect((1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
            - RatingsGraphView.GRAPH_CHECK_SIZE / 4) * width
              - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2) * width
                  * prev_time_prog,
            height / 2 - (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * prev_up_prog
              - RatingsGraphView.GRAPH_CHECK_SIZE * width / 4,
            (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
              + RatingsGraphView.GRAPH_CHECK_SIZE / 4)  * width
                - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                  - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2) * width
                    * prev_time_prog,
            height / 2 - (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * prev_up_prog
              + RatingsGraphView.GRAPH_CHECK_SIZE * width / 4,
            this.paint);
        
        this.paint.setColorFilter(new LightingColorFilter(0x00000000,
            this.getContext().getResources().getColor(R.color.ratings_up)));
        
        // The check's half width is the smaller of half GRAPH_CHECK_SIZE and the time progress. A
        // sample just added therefore has a zero-width check, which reaches full width at progress
        // 0.0065, about 390 ms of age.
        canvas.drawBitmap(this.check, new Rect(0,  0, check.getWidth(),  check.getHeight()),
            new RectF(
              (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                - Math.min(RatingsGraphView.GRAPH_CHECK_SIZE / 2, prev_time_prog)) * width
                - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                  - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2) * width
                    * prev_time_prog,
              height / 2 - (height / 2 - RatingsGraphView.BORDER_WIDTH * width)
                  * prev_up_prog - RatingsGraphView.GRAPH_CHECK_SIZE * width / 2,
              (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                + Math.min(RatingsGraphView.GRAPH_CHECK_SIZE / 2, prev_time_prog)) * width
                - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                  - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2) * width
                    * prev_time_prog,
              height / 2 - (height / 2 - RatingsGraphView.BORDER_WIDTH * width)
                  * prev_up_prog + RatingsGraphView.GRAPH_CHECK_SIZE * width / 2
            ),
            this.paint);
        this.paint.setColorFilter(null);
      } // if
      else if(prev[4] == DOWN_VOTE_RECEIVED || prev[4] == DOWN_VOTE_PERSISTS)
      {
        this.paint.setColor(this.getContext().getResources().getColor(R.color.background));
        canvas.drawRect((1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                - RatingsGraphView.GRAPH_CHECK_SIZE / 4) * width
              - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2) * width
                  * prev_time_prog,
            height / 2 + (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * prev_down_prog
                - RatingsGraphView.GRAPH_CHECK_SIZE * width / 4,
            (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                + RatingsGraphView.GRAPH_CHECK_SIZE / 4) * width
              - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2) * width
                  * prev_time_prog,
            height / 2 + (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * prev_down_prog
                + RatingsGraphView.GRAPH_CHECK_SIZE * width / 4,
            this.paint);
        
        this.paint.setColorFilter(new LightingColorFilter(0x00000000,
            this.getContext().getResources().getColor(R.color.ratings_down)));
        
        canvas.drawBitmap(this.check, new Rect(0,  0, check.getWidth(),  check.getHeight()),
            new RectF(
              (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                - Math.min(RatingsGraphView.GRAPH_CHECK_SIZE / 2, prev_time_prog)) * width
                - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                  - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2) * width
                    * prev_time_prog,
              height / 2 + (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * prev_down_prog
                - RatingsGraphView.GRAPH_CHECK_SIZE * width / 2,
              (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                + Math.min(RatingsGraphView.GRAPH_CHECK_SIZE / 2, prev_time_prog)) * width
                - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                  - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2) * width
                    * prev_time_prog,
              height / 2 + (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * prev_down_prog
                + RatingsGraphView.GRAPH_CHECK_SIZE * width / 2
            ),
            this.paint);
        this.paint.setColorFilter(null);
      } // else if
      
      // Handed on to the next, older sample; the shares passed on are the rescaled ones.
      last_up_prog = prev_up_prog;
      last_down_prog = prev_down_prog;
      last_time_prog = prev_time_prog;
    } // for
    
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_average));
    this.paint.setStrokeWidth(RatingsGraphView.NET_WIDTH * width);
    
    this.paint.setStyle(Paint.Style.FILL);
    
    // The 'live' label starts at MAX_LABEL_SIZE of the width and shrinks so it takes at most 80%
    // of the live column. At 1000 px, a size of 40 and a measured width of 120 px against 80 px of
    // room give 26.7.
    this.paint.setTextSize(RatingsGraphView.MAX_LABEL_SIZE * width);
    this.paint.setTextSize(Math.min(this.paint.getTextSize(),
      RatingsGraphView.MAX_LABEL_SIZE * width
          * width * RatingsGraphView.LIVE_BAR_SIZE * RatingsGraphView.TEXT_FIT_RATIO
          / this.paint.measureText(this.getContext().getString(R.string.ratings_live))));
    this.paint.setTextAlign(Paint.Align.CENTER);
    this.paint.setColor(this.getContext().getResources().getColor(R.color.background) & LABEL_BACKGROUND_ALPHA);
    
    // Ten strips per band fade the backgrounds behind the top and bottom labels. Each strip's
    // alpha is i × 16 + 96, masked into the background color's alpha, running from 96 for the
    // strip farthest from the view edge to 240 for the one against it. A band is as tall as the
    // text size plus two insets.
    int SEGMENTS = 10;
    for(int i = 0; i < SEGMENTS; i++)
    {
      this.paint.setColor(this.getContext().getResources().getColor(
          R.color.background) & (0x00FFFFFF | ((i * 160 / SEGMENTS + 96) <<24)));
      
      // Bottom band, from the left margin to just past the right end of the centred down label,
      // which also puts it behind the participant count.
      canvas.drawRect(RatingsGraphView.LEFT_MARGIN_SIZE * width,
        height - RatingsGraphView.BORDER_WIDTH / 2 * i * width / SEGMENTS
          - (RatingsGraphView.TEXT_VERTICAL_INSET * 2 * width + this.paint.getTextSize())
            * (SEGMENTS - i) / SEGMENTS,
        width * (1 - RatingsGraphView.RIGHT_MARGIN_SIZE) / 2
          + this.paint.measureText(this.down_label) / 2
          + RatingsGraphView.TEXT_VERTICAL_INSET * width,
        height - RatingsGraphView.BORDER_WIDTH / 2 * (i + 1) * width / SEGMENTS
          - (RatingsGraphView.TEXT_VERTICAL_INSET * 2 * width + this.paint.getTextSize())
            * (SEGMENTS - i - 1) / SEGMENTS,
        this.paint);
      
      // Top band, centred on the up label with an inset on each side.
      canvas.drawRect(width * (1 - RatingsGraphView.RIGHT_MARGIN_SIZE) / 2
          - this.paint.measureText(this.up_label) / 2
          - RatingsGraphView.TEXT_VERTICAL_INSET * width,
        BORDER_WIDTH / 2 * (i + 1) * width / SEGMENTS
          + (RatingsGraphView.TEXT_VERTICAL_INSET * 2 * width + this.paint.getTextSize())
            * (SEGMENTS - i - 1) / SEGMENTS,
        width * (1 - RatingsGraphView.RIGHT_MARGIN_SIZE) / 2
          + this.paint.measureText(this.up_label) / 2
          + RatingsGraphView.TEXT_VERTICAL_INSET * width,
        BORDER_WIDTH / 2 * i * width / SEGMENTS
          + (RatingsGraphView.TEXT_VERTICAL_INSET * 2 * width + this.paint.getTextSize())
            * (SEGMENTS - i) / SEGMENTS,
        this.paint);
      
      // Top band across the live column, behind the 'live' label.
      canvas.drawRect(width * (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE + RatingsGraphView.BORDER_WIDTH / 2),
        BORDER_WIDTH / 2 * (i + 1) * width / SEGMENTS
          + (RatingsGraphView.TEXT_VERTICAL_INSET * 2 * width + this.paint.getTextSize())
            * (SEGMENTS - i - 1) / SEGMENTS,
        width * (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2),
        BORDER_WIDTH / 2 * i * width / SEGMENTS
          + (RatingsGraphView.TEXT_VERTICAL_INSET * 2 * width + this.paint.getTextSize())
            * (SEGMENTS - i) / SEGMENTS,
        this.paint);
    } // for
    
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_live));
    // Centred at the top of the live column, still at the fitted size.
    canvas.drawText(this.getContext().getString(R.string.ratings_live),
      (1 - RatingsGraphView.LIVE_BAR_SIZE / 2 - RatingsGraphView.RIGHT_MARGIN_SIZE) * width,
      RatingsGraphView.TEXT_VERTICAL_INSET * width + this.paint.getTextSize() * (1 - RatingsGraphView.TEXT_DRAW_OFFSET),
      this.paint);
    
    this.paint.setTextAlign(Paint.Align.LEFT);
    this.paint.setColor(this.getContext().getResources().getColor(R.color.background) & LABEL_BACKGROUND_ALPHA);
    // Background box just under the midline at the left, sized to the 'minute ago' label plus two
    // insets.
    float rect_left = width * (RatingsGraphView.BORDER_WIDTH / 2 + RatingsGraphView.LEFT_MARGIN_SIZE);
    float rect_top = height / 2 + RatingsGraphView.NET_WIDTH * width / 2;
    float text_left = width * (RatingsGraphView.BORDER_WIDTH / 2 + RatingsGraphView.LEFT_MARGIN_SIZE
        + RatingsGraphView.TEXT_VERTICAL_INSET * 2);
    float rect_right = text_left
        + this.paint.measureText(this.getContext().getString(R.string.ratings_minute_ago));
    float rect_base_y = height / 2
        + RatingsGraphView.TEXT_VERTICAL_INSET * width * 2;
    
    canvas.drawRect(rect_left, rect_top, rect_right, rect_base_y + this.paint.getTextSize(), this.paint);
    
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_border));
    this.paint.setStrokeWidth(RatingsGraphView.MIDLINE_WIDTH * width);
    // Tick at 59/60 of the graph width, where a 59 s old sample is drawn, dropping one inset below
    // the midline.
    canvas.drawLine((1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE) * width
      - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
        - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2)
          * width * 59 / 60f,
      height / 2,
      (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE) * width
        - (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
          - RatingsGraphView.LEFT_MARGIN_SIZE - RatingsGraphView.BORDER_WIDTH / 2)
            * width * 59 / 60f,
      height / 2 + RatingsGraphView.TEXT_VERTICAL_INSET * width,
      this.paint);
    
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_labels));
    canvas.drawText(this.getContext().getString(R.string.ratings_minute_ago),
      (RatingsGraphView.BORDER_WIDTH / 2 + RatingsGraphView.LEFT_MARGIN_SIZE
          + RatingsGraphView.TEXT_VERTICAL_INSET) * width,
      height / 2
          + RatingsGraphView.TEXT_VERTICAL_INSET * width
          + this.paint.getTextSize() * (1 - RatingsGraphView.TEXT_DRAW_OFFSET),
      this.paint);
    
    this.paint.setTextAlign(Paint.Align.CENTER);
    // Left end of the bottom-centre down label padded by two spaces, capped at 40% of the area
    // left of the right margin. The participant text is later sized to fit left of it.
    float min_x_text = Math.min(
      (1 - RatingsGraphView.RIGHT_MARGIN_SIZE) * width * 2 / 5,
      width * (1 - RatingsGraphView.RIGHT_MARGIN_SIZE) / 2
          - this.paint.measureText("  " + this.down_label) / 2);
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_up_text));
    // The up and down labels are centred over the graph and live column together, at the top and
    // bottom, at the live-label size.
    canvas.drawText(this.up_label,
      (1 - RatingsGraphView.RIGHT_MARGIN_SIZE) * width / 2,
      this.paint.getTextSize() * (1 - RatingsGraphView.TEXT_DRAW_OFFSET) + TEXT_VERTICAL_INSET * width,
      this.paint);
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_down_text));
    canvas.drawText(this.down_label,
      (1 - RatingsGraphView.RIGHT_MARGIN_SIZE) * width / 2,
      height - this.paint.getTextSize() * RatingsGraphView.TEXT_DRAW_OFFSET - TEXT_VERTICAL_INSET * width,
      this.paint);
    
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_labels));
    this.paint.setTextAlign(Paint.Align.LEFT);
    // The participant text only shrinks, never grows, so that the label plus a number at least as
    // wide as 999 takes at most 80% of the room between the left text start and min_x_text. Counts
    // below 999 therefore do not change the size.
    this.paint.setTextSize(Math.min(this.paint.getTextSize(),
      this.paint.getTextSize() * RatingsGraphView.TEXT_FIT_RATIO
          * (min_x_text
          - width * (RatingsGraphView.BORDER_WIDTH / 2
            + RatingsGraphView.LEFT_MARGIN_SIZE + RatingsGraphView.TEXT_VERTICAL_INSET))
          / this.paint.measureText(this.getContext().getString(R.string.ratings_participants)
              + NumberFormat.getNumberInstance().format(Math.max(999, this.total_votes)))));
    canvas.drawText(this.getContext().getString(R.string.ratings_participants),
        (RatingsGraphView.BORDER_WIDTH / 2 + RatingsGraphView.LEFT_MARGIN_SIZE
            + RatingsGraphView.TEXT_VERTICAL_INSET) * width,
      height - RatingsGraphView.TEXT_VERTICAL_INSET * width - this.paint.getTextSize()
          * RatingsGraphView.TEXT_DRAW_OFFSET,
      this.paint);
    // The count is drawn after the label and one space, with the default locale's digit grouping.
    canvas.drawText(NumberFormat.getNumberInstance().format(this.total_votes),
      (RatingsGraphView.BORDER_WIDTH / 2 + RatingsGraphView.LEFT_MARGIN_SIZE
          + RatingsGraphView.TEXT_VERTICAL_INSET) * width
          + this.paint.measureText(this.getContext().getString(R.string.ratings_participants) + " "),
      height - RatingsGraphView.TEXT_VERTICAL_INSET * width - this.paint.getTextSize()
          * RatingsGraphView.TEXT_DRAW_OFFSET,
      this.paint);
    
    this.paint.setStyle(Paint.Style.FILL);
    this.paint.setStrokeWidth(RatingsGraphView.HAIRLINE_WIDTH * width);
    this.paint.setTextAlign(Paint.Align.RIGHT);
    this.paint.setTextSize(RatingsGraphView.MAX_LABEL_SIZE * width / 2);
    
    int base_label = 1;
    // Participant count easing from last_total_votes to total_votes over a second. The axis labels
    // are placed against it just as the history bars are, so both move together.
    float anim_total = (float) Math.min(current_time - this.last_update_time, RatingsGraphView.VOTE_ANIMATE_TIME)
          / RatingsGraphView.VOTE_ANIMATE_TIME * this.total_votes
        + (float) Math.max(RatingsGraphView.VOTE_ANIMATE_TIME - current_time + this.last_update_time, 0)
          / RatingsGraphView.VOTE_ANIMATE_TIME * this.last_total_votes;
    
    // Step for the axis labels. Starting at 1 and multiplying by 2, 2.5 and 2 in turn, it runs 1,
    // 2, 5, 10, 20, 50, 100, and stops at the first step whose sixth multiple reaches the total.
    // With 100 participants it stops at 20, giving labels 20 to 120. The value before each 2.5
    // step is 2, 20, 200 and so on, so the int result stays exact.
    for(int i = 0; base_label * RatingsGraphView.LABEL_COUNT < this.total_votes; i++)
    {
      if(i % 3 == 1) base_label *= 2.5f;
      else base_label *= 2;
    } // for
    
    int last_base_label = 1;
    // The same step for the previous total. When the two steps differ, the new labels fade in and
    // the old ones fade out over a second.
    for(int i = 0; last_base_label * RatingsGraphView.LABEL_COUNT < this.last_total_votes; i++)
    {
      if(i % 3 == 1) last_base_label *= 2.5f;
      else last_base_label *= 2;
    } // for
    
    // Each label k × step is drawn above and below the midline at (0.5 ∓ label / anim_total / 2)
    // of the height, so 20 of 100 sits at 0.4 and 0.6. Labels above the total land outside the
    // view.
    for(int i = 0; i < RatingsGraphView.LABEL_COUNT; i++)
    {
      int label = base_label * (i + 1);
      
      this.paint.setColor(this.getContext().getResources().getColor(R.color.background));
      if(base_label != last_base_label)
      {
        // While the step is changing, the background alpha ramps from 0 to 112 over the second
        // after the update; otherwise it stays at 112.
        paint.setAlpha((int) (RatingsGraphView.LABEL_BACKGROUND_ALPHA / 0x01000000
          * Math.min(current_time - this.last_update_time, RatingsGraphView.VOTE_ANIMATE_TIME)
            / RatingsGraphView.VOTE_ANIMATE_TIME));
      } // if
      else
      {
        paint.setAlpha((int) (RatingsGraphView.LABEL_BACKGROUND_ALPHA / 0x01000000));
      } // else
      // Background box ending at the live column. It is as wide as the label plus three quarters
      // of an inset and 1.2 text sizes tall, centred on the label's line.
      canvas.drawRect(
        (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
            - RatingsGraphView.TEXT_VERTICAL_INSET * 3f / 4) * width
            - paint.measureText("" + label),
        (0.5f - label / anim_total / 2) * height
            - this.paint.getTextSize() * 0.6f,
        width * (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE),
        this.paint.getTextSize() * 0.6f
            + (0.5f - label / anim_total / 2) * height,
        this.paint);
      
      this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_up_text));
      if(base_label != last_base_label)
      {
        // The text alpha ramps from 0 to 255 on the same timing; when the step is unchanged, the
        // text keeps its color's own alpha.
        paint.setAlpha((int) (255 * Math.min(current_time - this.last_update_time,
          RatingsGraphView.VOTE_ANIMATE_TIME) / RatingsGraphView.VOTE_ANIMATE_TIME));
      } // if
      // Right-aligned half an inset left of the live column and vertically centred on the label's
      // line.
      canvas.drawText("" + label,
          (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
              - RatingsGraphView.TEXT_VERTICAL_INSET / 2) * width,
          (0.5f - label / anim_total / 2) * height
              + this.paint.getTextSize() * (0.5f - RatingsGraphView.TEXT_DRAW_OFFSET),
          this.paint);
      
      this.paint.setStyle(Paint.Style.STROKE);
      // Hairline across the live column at the label's height, in the text color.
      canvas.drawLine((1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE) * width,
          (0.5f - label / anim_total / 2) * height,
          (1 - RatingsGraphView.RIGHT_MARGIN_SIZE) * width,
          (0.5f - label / anim_total / 2) * height,
          this.paint);
      this.paint.setStyle(Paint.Style.FILL);
      
      this.paint.setColor(this.getContext().getResources().getColor(R.color.background));
      if(base_label != last_base_label)
      {
        paint.setAlpha((int) (RatingsGraphView.LABEL_BACKGROUND_ALPHA / 0x01000000
              * Math.min(current_time - this.last_update_time, RatingsGraphView.VOTE_ANIMATE_TIME)
                / RatingsGraphView.VOTE_ANIMATE_TIME));
      } // if
      else
      {
        paint.setAlpha((int) (RatingsGraphView.LABEL_BACKGROUND_ALPHA / 0x01000000));
      } // else
      canvas.drawRect(
        (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
            - RatingsGraphView.TEXT_VERTICAL_INSET * 3f / 4) * width
            - paint.measureText("" + label),
        (0.5f + label / anim_total / 2) * height
            - this.paint.getTextSize() * 0.6f,
        width * (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE),
        this.paint.getTextSize() * 0.6f
            + (0.5f + label / anim_total / 2) * height,
        this.paint);
      
      this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_down_text));
      if(base_label != last_base_label)
      {
        paint.setAlpha((int) (255 * Math.min(current_time - this.last_update_time,
          RatingsGraphView.VOTE_ANIMATE_TIME) / RatingsGraphView.VOTE_ANIMATE_TIME));
      } // if
      canvas.drawText("" + label,
        (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
            - RatingsGraphView.TEXT_VERTICAL_INSET / 2) * width,
        (0.5f + label / anim_total / 2) * height
            + this.paint.getTextSize() * (0.5f - RatingsGraphView.TEXT_DRAW_OFFSET),
        this.paint);
      
      this.paint.setStyle(Paint.Style.STROKE);
      canvas.drawLine((1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE) * width,
          (0.5f + label / anim_total / 2) * height,
          (1 - RatingsGraphView.RIGHT_MARGIN_SIZE) * width,
          (0.5f + label / anim_total / 2) * height,
          this.paint);
      this.paint.setStyle(Paint.Style.FILL);
    } // for
    
    // The old labels fade out as the new ones fade in. Their alphas fall from full to 0 over the
    // second after the update, and they slide with anim_total as well.
    if(base_label != last_base_label)
    {
      for(int i = 0; i < RatingsGraphView.LABEL_COUNT; i++)
      {
        int label = last_base_label * (i + 1);
        
        this.paint.setColor(this.getContext().getResources().getColor(R.color.background));
        paint.setAlpha((int) (RatingsGraphView.LABEL_BACKGROUND_ALPHA / 0x01000000
          * Math.max(RatingsGraphView.VOTE_ANIMATE_TIME - current_time + this.last_update_time, 0)
              / RatingsGraphView.VOTE_ANIMATE_TIME));
        
        canvas.drawRect(
          (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
              - RatingsGraphView.TEXT_VERTICAL_INSET * 3f / 4) * width
              - paint.measureText("" + label),
          (0.5f - label / anim_total / 2) * height
              - this.paint.getTextSize() * 0.6f,
          width * (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE),
          this.paint.getTextSize() * 0.6f
              + (0.5f - label / anim_total / 2) * height,
          this.paint);
        
        this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_up_text));
        paint.setAlpha((int) (255 * Math.max(RatingsGraphView.VOTE_ANIMATE_TIME - current_time + this.last_update_time, 0)
          / RatingsGraphView.VOTE_ANIMATE_TIME));
        canvas.drawText("" + label,
            (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
                - RatingsGraphView.TEXT_VERTICAL_INSET / 2) * width,
            (0.5f - label / anim_total / 2) * height
                + this.paint.getTextSize() * (0.5f - RatingsGraphView.TEXT_DRAW_OFFSET),
            this.paint);
        
        this.paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine((1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE) * width,
            (0.5f - label / anim_total / 2) * height,
            (1 - RatingsGraphView.RIGHT_MARGIN_SIZE) * width,
            (0.5f - label / anim_total / 2) * height,
            this.paint);
        this.paint.setStyle(Paint.Style.FILL);
        
        this.paint.setColor(this.getContext().getResources().getColor(R.color.background));
        paint.setAlpha((int) (RatingsGraphView.LABEL_BACKGROUND_ALPHA / 0x01000000
                * Math.max(VOTE_ANIMATE_TIME - current_time + this.last_update_time, 0)
                  / RatingsGraphView.VOTE_ANIMATE_TIME));
        canvas.drawRect(
          (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
              - RatingsGraphView.TEXT_VERTICAL_INSET * 3f / 4) * width
              - paint.measureText("" + label),
          (0.5f + label / anim_total / 2) * height
              - this.paint.getTextSize() * 0.6f,
          width * (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE),
          this.paint.getTextSize() * 0.6f
              + (0.5f + label / anim_total / 2) * height,
          this.paint);
        
        this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_down_text));
        paint.setAlpha((int) (255 * Math.max(RatingsGraphView.VOTE_ANIMATE_TIME - current_time + this.last_update_time, 0)
          / RatingsGraphView.VOTE_ANIMATE_TIME));
        canvas.drawText("" + label,
          (1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE
              - RatingsGraphView.TEXT_VERTICAL_INSET / 2) * width,
          (0.5f + label / anim_total / 2) * height
              + this.paint.getTextSize() * (0.5f - RatingsGraphView.TEXT_DRAW_OFFSET),
          this.paint);
        
        this.paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine((1 - RatingsGraphView.RIGHT_MARGIN_SIZE - RatingsGraphView.LIVE_BAR_SIZE) * width,
            (0.5f + label / anim_total / 2) * height,
            (1 - RatingsGraphView.RIGHT_MARGIN_SIZE) * width,
            (0.5f + label / anim_total / 2) * height,
            this.paint);
        this.paint.setStyle(Paint.Style.FILL);
      } // for
    } // if
    
    this.paint.setStyle(Paint.Style.FILL);
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_labels));
    
    this.paint.setTextSize(RatingsGraphView.MAX_LABEL_SIZE * width);
    // Both right-margin labels share one size, shrunk until the longer of the two takes at most
    // 80% of the margin.
    this.paint.setTextSize(Math.min(this.paint.getTextSize(),
      RatingsGraphView.MAX_LABEL_SIZE * width
        * width * RatingsGraphView.RIGHT_MARGIN_SIZE * RatingsGraphView.TEXT_FIT_RATIO
        / Math.max(
          this.paint.measureText(this.up_label),
          this.paint.measureText(this.down_label))));
    // Kept because the '%' signs switch to the full size and the down label then needs this size
    // back.
    float label_text_size = this.paint.getTextSize();
    
    this.paint.setTextAlign(Paint.Align.CENTER);
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_up_text));
    canvas.drawText(this.up_label,
        (1 - RatingsGraphView.RIGHT_MARGIN_SIZE / 2) * width,
        this.paint.getTextSize() * (1 - RatingsGraphView.TEXT_DRAW_OFFSET),
        this.paint);
    
    this.paint.setTextSize(RatingsGraphView.MAX_LABEL_SIZE * width);
    // A full-size '%' sits just under the up label, and the down side mirrors it above its own
    // label.
    canvas.drawText("%",
        (1 - RatingsGraphView.RIGHT_MARGIN_SIZE / 2) * width,
        RatingsGraphView.MAX_LABEL_SIZE * width * (1 - RatingsGraphView.TEXT_DRAW_OFFSET) + label_text_size,
        this.paint);
    
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_down_text));
    this.paint.setTextSize(label_text_size);
    canvas.drawText(this.down_label,
      (1 - RatingsGraphView.RIGHT_MARGIN_SIZE / 2) * width,
      height - this.paint.getTextSize() * RatingsGraphView.TEXT_DRAW_OFFSET,
      this.paint);
    
    this.paint.setTextSize(RatingsGraphView.MAX_LABEL_SIZE * width);
    canvas.drawText("%",
      (1 - RatingsGraphView.RIGHT_MARGIN_SIZE / 2) * width,
      height - RatingsGraphView.MAX_LABEL_SIZE * width * RatingsGraphView.TEXT_DRAW_OFFSET - label_text_size,
      this.paint);
    
    String net_str = Math.abs(Math.round(100 * net_prog)) + "%";
    
    if(up_prog > down_prog)
    {
      net_str = "+" + net_str;
      net_str += this.up_label;
    } // if
    else if(down_prog > up_prog)
    {
      net_str = "-" + net_str;
      net_str += this.down_label;
    } // else if
    
    this.paint.setTextSize(RatingsGraphView.MAX_LABEL_SIZE * width);
    // The percentages are sized so that '88%' fits in 80% of the right margin.
    this.paint.setTextSize(Math.min(this.paint.getTextSize(),
      RatingsGraphView.MAX_LABEL_SIZE * width
        * width * RatingsGraphView.RIGHT_MARGIN_SIZE * RatingsGraphView.TEXT_FIT_RATIO
          / this.paint.measureText("88%")));
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_average_text));
    
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_up_text));
    // Share of up among voters, (net + 1) / 2 as a percent, drawn just above the midline; up 0.3
    // and down 0.1 give net 0.5 and 75%. The tiny offsets push exact halves in opposite directions
    // so the two numbers add to 100. Net 0.25 gives 62.5 and 37.5, which round to 63 and 37 rather
    // than 63 and 38.
    canvas.drawText(Math.round((net_prog * 50 + 50) + 0.0001d) + "%",
        (1 - RatingsGraphView.RIGHT_MARGIN_SIZE / 2) * width,
        height / 2
            - (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * 0.03f
            + this.paint.getTextSize() * (-0.2f - RatingsGraphView.TEXT_DRAW_OFFSET),
        this.paint);
    
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_down_text));
    canvas.drawText(Math.round(50 - net_prog * 50 - 0.0001d) + "%",
        (1 - RatingsGraphView.RIGHT_MARGIN_SIZE / 2) * width,
        height / 2
            + (height / 2 - RatingsGraphView.BORDER_WIDTH * width) * 0.03f
            + this.paint.getTextSize() * (1.2f - RatingsGraphView.TEXT_DRAW_OFFSET),
        this.paint);
    
    this.paint.setStyle(Paint.Style.FILL);
    this.paint.setColor(this.getContext().getResources().getColor(R.color.background));
    // Paints the left margin with the background, covering any history mark or check that spilled
    // past the graph's left edge.
    canvas.drawRect(0, 0, RatingsGraphView.LEFT_MARGIN_SIZE * width, height, this.paint);
    
    this.paint.setStyle(Paint.Style.STROKE);
    this.paint.setColor(this.getContext().getResources().getColor(R.color.ratings_border));
    this.paint.setStrokeWidth(RatingsGraphView.MIDLINE_WIDTH * width);
    // Midline from the graph's left border to the right edge of the view, running across the live
    // column and the percentages.
    canvas.drawLine(
        width * (RatingsGraphView.BORDER_WIDTH / 2 + RatingsGraphView.LEFT_MARGIN_SIZE),
        height / 2,
        width,
        height / 2,
      this.paint);
    
    this.paint.setStrokeWidth(RatingsGraphView.BORDER_WIDTH * width);
    // Borders around the graph and the live column. The stroke is centred on the edges, so the top
    // and bottom sit half a border in from the view's edges.
    canvas.drawRect(
        width * (RatingsGraphView.BORDER_WIDTH / 2 + RatingsGraphView.LEFT_MARGIN_SIZE),
        RatingsGraphView.BORDER_WIDTH * width / 2,
        width * (1 - RatingsGraphView.LIVE_BAR_SIZE - RatingsGraphView.RIGHT_MARGIN_SIZE),
        height - RatingsGraphView.BORDER_WIDTH * width / 2,
        this.paint);
    canvas.drawRect(width * (1 - RatingsGraphView.LIVE_BAR_SIZE - RatingsGraphView.RIGHT_MARGIN_SIZE),
        RatingsGraphView.BORDER_WIDTH * width / 2,
        width * (1 - RatingsGraphView.RIGHT_MARGIN_SIZE),
        height - RatingsGraphView.BORDER_WIDTH * width / 2,
        this.paint);
    
    // Asks for another draw about 10 ms later on every pass, so the time-based animations keep
    // moving with no other trigger. The request is made in every state, before the overlay.
    this.postInvalidateDelayed(10);
    
    // Outside live drawing, a translucent wash of the background color, with its alpha masked by
    // 0xB0, covers everything, and a centred status message is drawn on it.
    if(this.state != RatingsFragment.EventState.LIVE || RatingsFragment.connection_lost)
    {
      this.paint.setStyle(Paint.Style.FILL);
      this.paint.setColor(this.getContext().getResources().getColor(R.color.background) & 0xB0FFFFFF);
      
      canvas.drawPaint(this.paint);
      
      this.paint.setColor(this.getContext().getResources().getColor(R.color.text));
      this.paint.setTextAlign(Paint.Align.CENTER);
      this.paint.setTextSize(RatingsGraphView.MAX_LABEL_SIZE * width);
      
      // A lost connection takes precedence over the event state, so a LIVE view with no connection
      // shows only this message.
      if(RatingsFragment.connection_lost)
      {
        canvas.drawText(
            this.getResources().getString(R.string.ratings_no_connection),
            width / 2,
            height / 2 + this.paint.getTextSize() * (0.5f - RatingsGraphView.TEXT_DRAW_OFFSET),
            this.paint);
      } // if
      else if(this.state == RatingsFragment.EventState.PUBLISHED)
      {
        canvas.drawText(
            this.getResources().getString(R.string.ratings_published),
            width / 2,
            height / 2 + this.paint.getTextSize() * (0.5f - RatingsGraphView.TEXT_DRAW_OFFSET),
            this.paint);
      } // else if
      else if(this.state == RatingsFragment.EventState.PAUSED)
      {
        canvas.drawText(
            this.getResources().getString(R.string.ratings_paused),
            width / 2,
            height / 2 + this.paint.getTextSize() * (0.5f - RatingsGraphView.TEXT_DRAW_OFFSET),
            this.paint);
      } // else if
      else if(this.state == RatingsFragment.EventState.STOPPED)
      {
        canvas.drawText(
            this.getResources().getString(R.string.ratings_stopped),
            width / 2,
            height / 2 + this.paint.getTextSize() * (0.5f - RatingsGraphView.TEXT_DRAW_OFFSET),
            this.paint);
      } // else if
    } // if
  } // onDraw(Canvas)
} // RatingsGraphView
