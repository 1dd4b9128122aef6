/*
 * Draws a scrolling strip chart of up to four series, each kept in a ring buffer whose next write
 * slot is lastIndex. addData turns counts into per-second rates, scrolls the image left and draws
 * only the new right-hand column. When the rounded scale changes, it redraws everything through
 * paint instead. paint redraws the whole chart from the buffers, first fitting them to the canvas
 * size unless lockSize was called. In noDelta mode only the first two series are drawn, as raw
 * values on a fixed scale.
 */
package Mkii;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

class Graph4 extends Canvas
{
	/**
	 * Pixel margins around the plot: title above, value text below, scale labels to the right.
	 */
	private static final int TOP_OFFSET = 13;
	private static final int BOTTOM_OFFSET = 19;
	private static final int RIGHT_OFFSET = 48;
	private static final int LEFT_OFFSET = 4;
	private static final int HSCROLL_WIDTH = 2;
	private static final int VERTGRID_SPACE = 5;		// data points between vertical grid lines
	private static final int HORZ_GRIDS = 5;
	private static final int CHKMAX = 20;

	private Font graphFont = MKIIApp.smallFont;
	private Color gridColor = new Color(0, 144, 0);
	private Color graphColor[] = {Color.green, new Color(0, 96, 255), Color.yellow, Color.red},
				  textColor[] = {new Color(0, 144, 0), new Color(0, 0, 224), new Color(255, 255, 0),
								new Color(224, 0, 0)};
	private boolean graphActive;
	private boolean szLock;
	private boolean noDelta;
	/**
	 * One ring buffer per series, dataPoints long; graphMaximum holds each scale top and lastY the
	 * y of the last drawn point.
	 */
	private long data[][] = new long[4][];
	private long graphMaximum [] = new long[4];
	private int lastY[] = new int[4] ;
	private String MaxValueText[] = new String[4];
	private Color bgColor;
	private int dataCount = 0;
	private long updateTime;

	private int lastIndex = 0;
	private Dimension imageSize, graphSize;
	private int dataPoints;
	private String Title;

	/**
	 * Example: 300 by 150 gives a plot 252 wide and 115 high (118 rounded down to a multiple of
	 * 5), holding 126 samples at two pixels each.
	 */
	public Graph4(int maxx, int maxy)
	{
		imageSize = new Dimension(maxx, maxy);
		maxx -= RIGHT_OFFSET;
		int y = ((maxy - TOP_OFFSET - BOTTOM_OFFSET) / VERTGRID_SPACE) * VERTGRID_SPACE;
		graphSize = new Dimension(maxx, y);
		dataPoints = graphSize.width / HSCROLL_WIDTH;
		graphActive = true;

		for (int i = 0; i < 4; i++) {
			data[i] = new long[dataPoints];
			graphMaximum[i] = 10;
			MaxValueText[i] = new String();
		}
		setMaximumValueTexts();
		noDelta = false;
		szLock = false;
	}

	public void addData(long in, long out, long err, long bd)
	{
		long current[] = new long[4], maximum[] = new long[4], leadDigit[] = new long[4];
		int i;
		boolean setMax = false;
		Graphics g;

		long newTime = System.currentTimeMillis();
		long dt = newTime - updateTime;
		// Elapsed time is at least 1 ms, so the divisions below cannot divide by zero.
		if (dt <= 0)
			dt = 1;
		updateTime = newTime;

		// Example: 5000 counted over 2500 ms gives 5000*1000/2500 = 2000/s.
		data[0][lastIndex] = in * 1000 / dt;
		data[1][lastIndex] = out * 1000 / dt;
		data[2][lastIndex] = err * 1000 / dt;
		data[3][lastIndex] = bd * 1000 / dt;

		if (data[0][lastIndex] == 0 && data[1][lastIndex] == 0&& data[2][lastIndex] == 0 &&
				data[3][lastIndex] == 0 && dataCount < 1) {
			setGraphActive(false);
			return;
		}

		// Here, and in the idle case above, lastIndex does not advance, so the next call
		// overwrites the stored sample.
		g = getGraphics();
		if (g == null)
			return;

		dataCount++;
		graphActive = true;
		// Shifts the plot left by one sample width, then blanks the freed column and extends the
		// horizontal grid into it.
		g.copyArea(HSCROLL_WIDTH, TOP_OFFSET, graphSize.width - 2, graphSize.height + 1,
														-HSCROLL_WIDTH, 0);
		g.setColor(Color.black);
		g.fillRect(graphSize.width - 2, TOP_OFFSET, 2, graphSize.height);

		g.setColor(gridColor);

		int vgs = graphSize.height / HORZ_GRIDS;
		for(int r = graphSize.height + TOP_OFFSET; r > TOP_OFFSET; r -= vgs)
			g.drawLine(graphSize.width - 2, r, graphSize.width, r);

		// Matches the 10-pixel vertical grid spacing paint draws.
		if (dataCount % VERTGRID_SPACE == 0)
			g.drawLine(graphSize.width - 1, TOP_OFFSET, graphSize.width - 1, graphSize.height +
																		TOP_OFFSET);

		g.setFont(MKIIApp.smallFont);
		g.setColor(bgColor);
		g.fillRect(0, TOP_OFFSET + graphSize.height, graphSize.width, BOTTOM_OFFSET);
		// Without noDelta, series 0 and 1 print at x 0 and series 2 and 3 at x 80, each even
		// series 10 pixels above its odd partner.
		for (i = 0; i < (noDelta ? 2:4); i++) {
			current[i] = data[i][lastIndex];
			g.setColor(textColor[i]);
			if (noDelta) {
				g.drawString(Long.toString(current[i]), graphSize.width - RIGHT_OFFSET, TOP_OFFSET
						+ graphSize.height + BOTTOM_OFFSET - (10 - (i % 2) * 10));
			}
			else {
				int x = 80*(i/2);
				int y = TOP_OFFSET + graphSize.height + BOTTOM_OFFSET - (10 - (i % 2) * 10);
				g.drawString(current[i]+"/s", x, y);
			}
		}

		// rescan for maximum every 20 iterations
		if (dataCount % CHKMAX == 0) {
			setMax = true;
			for (i = 0; i < (noDelta ? 2:4); i++)
				maximum[i] = 10;
			for (i = 0; i < data[0].length; i++) {
				if (maximum[0] < data[0][i])
					maximum[0] = data[0][i];
				if (maximum[1] < data[1][i])
					maximum[1] = data[1][i];
				if (maximum[2] < data[2][i])
					maximum[2] = data[2][i];
				if (maximum[3] < data[3][i])
					maximum[3] = data[3][i];
			}
		}
		else {
			for (i = 0; i < (noDelta ? 2:4); i++) {
				if (graphMaximum[i] < current[i]) {
					maximum[i] = current[i];
					setMax = true;
				}
				else
					maximum[i] = graphMaximum[i];
			}
		}

		// Rounds up to the next leading digit: 347 gives lead digit 3 and factor 100, so the scale
		// becomes 400; 10 becomes 20.
		if (setMax && !noDelta) {
			boolean changed = false;
			for (i = 0; i < (noDelta ? 2:4); i++) {
				long ex = 1;
				leadDigit[i] = maximum[i];
				while (leadDigit[i] >= 10) {
					ex *= 10;
					leadDigit[i] /= 10;
				}
				if (leadDigit[i] > 0)
					leadDigit[i] += 1;
				maximum[i] = leadDigit[i] * ex;

				if (graphMaximum[i] != maximum[i]) {
					changed = true;
					graphMaximum[i] = maximum[i];
				}
			}
			// A new scale invalidates every drawn column; lastIndex advances first so paint treats
			// this sample as the newest.
			if (changed) {
				// repaint everything
				if (++lastIndex >= data[0].length)
					lastIndex = 0;
				setMaximumValueTexts();	// change maximum value texts
				paint(g);
				g.dispose();
				return;
			}
		}

		for (i = 0; i < (noDelta ? 2:4); i++) {
			g.setColor(graphColor[i]);
			// Maps 0 to the plot bottom and the maximum to its top: height 100, maximum 400 and
			// value 100 give y = 75 + TOP_OFFSET.
			int y = (int)((graphMaximum[i] - current[i]) * graphSize.height / graphMaximum[i]) +
					TOP_OFFSET;
			g.drawLine(graphSize.width - HSCROLL_WIDTH - 1, lastY[i], graphSize.width - 1, y);
			lastY[i] = y;
		}
		if (++lastIndex >= data[0].length)
			lastIndex = 0;
		g.dispose();
	}

	public Dimension getMinimumSize() { return(imageSize); }

	/**
	 * Offset counts from the next write slot and wraps once if negative: -1 is the newest sample,
	 * -length the oldest.
	 */
	public long getValueAt(int series, int offset)
	{
		int i = lastIndex + offset;
		if (i < 0)
			i += data[0].length;
		return(data[series][i]);
	}

	public void lockSize() { szLock = true; }

	public void paint(Graphics g)
	{
		int i, j, x, y, y2 = 0, x2 = 0;
		long val;

		try {
			if (!szLock)
				resizeGraph();

			if (bgColor == null)
				bgColor = getBackground();

			g.setColor(Color.black);
			g.setFont(MKIIApp.smallFont);
			g.drawString(Title, 0, TOP_OFFSET - 1);
			g.fillRect(0, TOP_OFFSET, graphSize.width, graphSize.height);
			g.setColor(bgColor);
			g.fillRect(graphSize.width, 0, RIGHT_OFFSET, graphSize.height);

			for (i = 0; i < (noDelta ? 2:4); i++) {
				g.setColor(textColor[i]);
				g.drawString(MaxValueText[i], graphSize.width, TOP_OFFSET + i * 10);
			}

			j = lastIndex - 1;
			if (j < 0)
				j = data[0].length - 1;
			g.setColor(bgColor);
			g.fillRect(0, TOP_OFFSET + graphSize.height, graphSize.width, BOTTOM_OFFSET);
			for (i = 0; i < (noDelta ? 2:4); i++) {
				val = data[i][j];
				g.setColor(textColor[i]);
				if (noDelta) {
					g.drawString(Long.toString(val), graphSize.width - RIGHT_OFFSET, TOP_OFFSET
							+ graphSize.height + BOTTOM_OFFSET - (10 - (i % 2) * 10));
				}
				else {
					int xx = 80*(i/2);
					int yy = TOP_OFFSET + graphSize.height + BOTTOM_OFFSET - (10 - (i % 2) * 10);
					g.drawString(Long.toString(val)+"/s", xx, yy);
				}
			}

			// draw vertical lines
			g.setColor(gridColor);
			// Starts at the newest grid line, found from dataCount, and steps 10 pixels,
			// VERTGRID_SPACE samples of HSCROLL_WIDTH each.
			x = (graphSize.width - 1) - ((dataCount % VERTGRID_SPACE) * HSCROLL_WIDTH);
			while (x > 0) {
				g.drawLine(x, TOP_OFFSET, x, graphSize.height + TOP_OFFSET);
				x -= 10;
			}

			//
			// draw horizontal lines
			//
			int vgs = graphSize.height / HORZ_GRIDS;
			for(int r = graphSize.height + TOP_OFFSET; r > TOP_OFFSET; r -= vgs)
				g.drawLine(0, r, graphSize.width, r);

			// draw graph
			for (j = 0; j < (noDelta ? 2:4); j++) {
				g.setColor(graphColor[j]);
				x = graphSize.width - 1;
				// Walks from the newest sample leftwards; the first point only seeds the line
				// start and lastY, so the next addData segment joins it.
				for (i = 1; i < data[j].length - 1; i++) {
					int k = lastIndex - i;
					if (k < 0)
						k += dataPoints;
					y = (int)((graphMaximum[j] - data[j][k]) * graphSize.height /
							graphMaximum[j]) + TOP_OFFSET;
					if (i == 1) {
						x2 = x;
						lastY[j] = y;
						y2 = y;
					}
					else {
						g.drawLine(x2, y2, x, y);
						x2 = x;
						y2 = y;
					}
					x -= HSCROLL_WIDTH;
				}
			}

			if(!graphActive){
				g.setFont(MKIIApp.largeFont);
				g.setColor(Color.white);
				g.drawString("Idle",graphSize.width/2,(graphSize.height*3/4));
			}
		} catch(Exception e) {}
	}

	/**
	 * When the sample count changes, the newest samples that fit are copied in time order to the
	 * start of the new buffers.
	 */
	private void resizeGraph()
	{
		Dimension dim = getSize();
		int maxx = dim.width - RIGHT_OFFSET;
		int y = ((dim.height - TOP_OFFSET - BOTTOM_OFFSET) / VERTGRID_SPACE) * VERTGRID_SPACE;

		if (graphSize.width != maxx || graphSize.height != y) {
			int points = maxx / HSCROLL_WIDTH;

			if (points <= 0)
				return;

			/****************************************************
			 * If width of graph is to be increased, shift
			 * data to new array to expand data display.
			 * Otherwise, truncate data to fit.
			 ****************************************************/
			graphSize = new Dimension(maxx, y);

			if (points != dataPoints) {
				long odata[][] = new long[4][];

				for (int j = 0; j < 4; j++) {
					odata[j] = data[j];
					data[j] = new long[points];
				}
				int ndp = MKIIApp.MIN(points, dataPoints);

				// Example: 126 old points, lastIndex 10 and 100 new points give k = 10-100+126 =
				// 36, so old slots 36..125 and 0..9 become new 0..99.
				int k = lastIndex - ndp;
				if (k < 0)
					k += dataPoints;

				for (int i = 0; i < 4; i++)
					for (int j = 0; j < ndp; j++) {
						int m = (k + j) % dataPoints;
						data[i][j] = odata[i][m];
					}
				dataPoints = points;
				// A full new buffer wraps the write slot to 0, as in the example; otherwise
				// writing continues after the copied samples.
				if (ndp >= data[0].length)
					ndp = 0;
				lastIndex = ndp;
			}
		}
	}

	private void setGraphActive(boolean active)
	{
		if (active != graphActive) {
			graphActive = active;
			repaint();
		}
	}

	/**
	 * Integer division truncates: 1,500,000 shows as 1M and 2,500 as 2K.
	 */
	private void setMaximumValueTexts()
	{
		for (int i = 0; i < (noDelta ? 2:4); i++) {
			if (graphMaximum[i] >= 1000000000L)
				MaxValueText[i] = (graphMaximum[i] / 1000000000L) + "G";
			else if (graphMaximum[i] >= 1000000L)
				MaxValueText[i] = (graphMaximum[i] / 1000000L) + "M";
			else if (graphMaximum[i] >= 1000L)
				MaxValueText[i] = (graphMaximum[i] / 1000L) + "K";
			else
				MaxValueText[i] = String.valueOf(graphMaximum[i]);
		}
	}

	/**
	 * Fixes both shown scales at 100; addData skips rescaling in this mode.
	 */
	public void setNoDelta(boolean active)
	{
		noDelta = active;
		if (noDelta) {
			graphMaximum[0] = 100;
			graphMaximum[1] = 100;
			setMaximumValueTexts();
		}
	}

	public void setTitle(String title)
	{
		Title = title;
		repaint();
	}

	/**
	 * Clears the shown series and their scales, then redraws at once if a graphics context exists.
	 */
	public void zeroGraph()
	{
		for (int i = 0; i < (noDelta ? 2:4); i++) {
			graphMaximum[i] = 10;
			for (int j = 0; j < data[i].length; j++)
				data[i][j] = 0;
		}
		lastIndex = 0;
		dataCount = 0;
		setMaximumValueTexts();
		Graphics g = getGraphics();
		if (g != null) {
			paint(g);
			g.dispose();
		}
	}
}
