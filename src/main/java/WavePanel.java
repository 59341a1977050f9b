/*
 * Draws one row of a waveform that is split across several stacked panels; each panel shows the
 * columns of scaledData that start at validWidth*rowIndex. paintComponent draws the wave, a zero
 * line and second ticks, with a gray mouse line and a red play line on top. Clicks pass the play
 * start to EditUI and update its info label. setMouseLine paints straight onto the component
 * between repaints, erasing the previous line. setPlayedRegionStart and then setPlayedRegionEnd
 * turn times in ms into global pixels that paintData shades green.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * Positions use three scales: a local pixel x, a global pixel (validWidth * rowIndex + x) across
 * all panels, and a wave index (global pixel * zoom). playedRegion holds global pixels, and -1 in
 * both slots marks no played region.
 */
public class WavePanel extends JPanel {
	int                      rowIndex;
	/**
	 * One entry per global pixel column; its two values are the ends of the vertical segment drawn
	 * for that column.
	 */
	short [][]               scaledData;
	/**
	 * Slot 0 is compared with the negation of slot 1, and the larger of the two magnitudes sets
	 * the vertical scale.
	 */
	int []                   zoomDataMax;
	int                      waveFreq;
	boolean                  autoZoom = false;
	int                      playLineX = 0;
	int                      mouseLine = -1;
	int                      dataStartIndex = 0;
	/**
	 * Wave samples per pixel; it links pixels, wave indices and ms in every conversion below.
	 */
	int                      zoom = 200;
	int                      secPixCount;
	long []                  playedRegion;

	public WavePanel(short [][] scaledData, int [] zoomDataMax, int waveFreq,
			         int panelIndex) {
		this.scaledData = scaledData;
		this.zoomDataMax = zoomDataMax;
		this.waveFreq = waveFreq;
		this.rowIndex = panelIndex;
		
		playedRegion = new long [2];
		playedRegion[0] = -1;
		playedRegion[1] = -1;
		
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				if ((me.getModifiers() & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK)	{  //left
					playLineX = me.getX();

					EditUI.setPlayStartWaveIndex(getPixToWaveIndex(playLineX));
					EditUI.getInfoLabel().setText(getInfoByPix(playLineX));
					repaint();
				} else if ((me.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK)	{  //right
					// paintComponent recomputes dataStartIndex from rowIndex, so this reset only
					// lasts until the next paint.
					autoZoom = true;
					dataStartIndex = 0;
					repaint();
				}
			}
		});
	}
	
	public String getInfoByPix(int x) {
		String info = "Time/Pix: ";
		info += EditUI.getMsToHMS(getWaveToTime(getPixToWaveIndex(x))) + "/";
		info += (getValidWidth() * rowIndex + x);
		return info;
	}
	
	public int getPixToWaveIndex(int x) {
		// Example: width 800, rowIndex 2, x 10 and zoom 200 give global pixel 1610 and wave index
		// 322000.
		return (getValidWidth()*rowIndex + x) * zoom;
	}
	
	public void setMouseLine(int x) {
		// Nothing is on screen to erase and there is no new line to draw.
		if (x == -1 && mouseLine == -1) 
			return;
		
		// Drawing outside paintComponent is lost on the next repaint, which is why paintData also
		// draws mouseLine.
		Graphics2D g2d = (Graphics2D)getGraphics();
		
		// The old line's position goes from pixel to wave index to ms and back, so it can be
		// compared with playedRegion, which holds global pixels.
		int pix = getMsToGlobalPix(getWaveToTime(getPixToWaveIndex(mouseLine)));
		int data = getValidWidth()*rowIndex + mouseLine;
		if (mouseLine != -1) {
			// Erasing the old line restores the green played shading where it lay, and otherwise
			// the background colour.
			if (pix >= playedRegion[0] && pix <= playedRegion[1]) {
				g2d.setColor(Color.green);
			} else {
				g2d.setColor(g2d.getBackground()); // 擦除灰色鼠标线
			}
			g2d.drawLine(mouseLine, 0, mouseLine, getValidHeight());
			
            //draw wave preview on mouse cursor line
			int yZoom=0;
			
			if(zoomDataMax[0] > -zoomDataMax[1]) {
				yZoom = zoomDataMax[0]/getValidHeight();
			} else {
				yZoom = -zoomDataMax[1]/getValidHeight();
			}
			// A wave lower than the panel is drawn at full scale.
			if (yZoom == 0)
				yZoom = 1;
			// Redraws the wave column under the erased line; columns past the end of the data are
			// skipped.
			if (data < scaledData.length) {
				int y1 = getValidHeight()/2 - scaledData[data][0]/yZoom;
				int y2 = getValidHeight()/2 - scaledData[data][1]/yZoom;
				g2d.setColor(Color.blue);
				g2d.drawLine(mouseLine, y1, mouseLine, y2);
			}
		}
		
		if (x != -1) {
			// 画新的灰色鼠标指针线
			g2d.setColor(Color.gray);
			g2d.drawLine(x, 0, x, getSize().height);
		}
		
		// Remembered so the next call can erase this line.
		mouseLine = x;
		g2d.dispose();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		Graphics2D g2d = (Graphics2D)g;
		
		dataStartIndex = getValidWidth()*rowIndex;

		// Example: start column 1600, zoom 200, waveFreq 8000 gives 40 s, so the first tick is at
		// 41000 ms; the end column 2399 gives 59.975 s, truncated to a last tick at 59000 ms.
		int waveRegionStart = ((int)(dataStartIndex * (float)zoom/ waveFreq) + 1)*1000; // ms;
		int waveRegionEnd = ((int)((dataStartIndex + getValidWidth() - 1) * (float)zoom/ waveFreq)) * 1000;

		paintData(g2d);
		
		g2d.setColor(Color.black);
		g2d.drawLine(0, getSize().height/2, getValidWidth(), getSize().height/2);
		
		// draw second hint below, 每秒画一条线
		int i = waveRegionStart;
		while (i <= waveRegionEnd) {
			g2d.drawLine(getMsToLocalPix(i), getValidHeight() - 5, getMsToLocalPix(i), getValidHeight());
			i += 1000;
		}
	}
	
	public void paintData(Graphics2D g2d) {
		int yZoom=0;
		
	    // Columns still in the data from this panel's start, capped at the panel width.
	    int limit = scaledData.length - dataStartIndex;
	    if (limit > getValidWidth())
	    	limit = getValidWidth();
	    
	    if (zoomDataMax[0] > -zoomDataMax[1]) {
			yZoom = zoomDataMax[0]/getValidHeight();
		} else {
			yZoom = -zoomDataMax[1]/getValidHeight();
		}
	    // A wave lower than the panel is drawn at full scale.
	    if (yZoom == 0)
	    	yZoom = 1;

	    for (int i=0; i<limit && i<= scaledData.length; i++) {
			int x = i;
			
			// Played region bounds are global pixels; with both at -1 no index of zero or more can
			// match.
			if (dataStartIndex + i >= playedRegion[0] && dataStartIndex + i <= playedRegion[1]) {
				// mark the played region in green
				g2d.setColor(Color.green);
				g2d.drawLine(x, 0, x, getValidHeight());	
			}
			
			g2d.setColor(Color.blue);
			int y1 = getValidHeight()/2 - scaledData[dataStartIndex + i][0]/yZoom;
			int y2 = getValidHeight()/2 - scaledData[dataStartIndex + i][1]/yZoom;
			g2d.drawLine(x, y1, x, y2);
		}
	    
	    g2d.setColor(Color.gray);
		g2d.drawLine(mouseLine, 0, mouseLine, getSize().height);
		
	    // draw play line for red
		g2d.setColor(Color.red);
		g2d.drawLine(playLineX, 0, playLineX, getSize().height);
	}
	
	public int getWaveToTime(int x) {
		// Example: wave index 322000 at 8000 Hz gives 40250 ms.
		return (int)((float)x / waveFreq * 1000);
	}
	
	
	//evaluates the width available for the wavepanel
	public int getValidWidth(){
        Dimension size = getSize();
        Insets insets = getInsets();
        return size.width - insets.left - insets.right;
	}
	
	//evaluates the height available for the wavepanel
	public int getValidHeight(){
        Dimension size = getSize();
        Insets insets = getInsets();
        return size.height - insets.top - insets.bottom;
	}

	public int getRowIndex() {
		return rowIndex;
	}
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
		
		repaint();
	}
	
	public int getDataStartIndex() {
		return dataStartIndex;
	}
	
	public int getZoom() {
		return zoom;
	}
	public void setZoom(int zoom) {
		this.zoom = zoom;
	}	
	
	public int getMsToLocalPix(int ms) {
		int pix = getMsToGlobalPix(ms);
		
		int startRegion = rowIndex * getValidWidth();
		int endRegion = startRegion + getValidWidth() - 1;
		
		// Because the test is strict against endRegion, the panel's last column also maps to -1.
		if (pix >= startRegion && pix < endRegion)
			return pix-startRegion;
		
		return -1;
	}
	
	public int getMsToGlobalPix(int ms) {
		// Example: 40250 ms at 8000 Hz and zoom 200 gives 40250*40/1000 = 1610, the same global
		// pixel as the getPixToWaveIndex example.
		return (int)(ms*(float)waveFreq/zoom)/1000;
	}
	
	public void setPlayedRegionStart(int time) {
		playedRegion[0] = getMsToGlobalPix(time);
		System.out.println("setPlayedRegionStart: " + playedRegion[0]);
	}
	public int getPlayedRegionStart() {
		return (int)playedRegion[0];
	}
	
	// returns the played region end pixel if it lies on this panel, otherwise -1
	public int setPlayedRegionEnd(int time) {
		long [] region = new long [2];
		// The pixel 100 ms before the end is checked too, so a panel still reports the region when
		// the end has just crossed into the next row.
		region[0] = getMsToGlobalPix(time - 100);
		region[1] = getMsToGlobalPix(time);
		
		playedRegion[1] = region[1];
		
		for (long r : region) {
			if (r >= rowIndex * getValidWidth() && r < (rowIndex + 1) * getValidWidth()) {
				// The value returned is a global pixel, not a local x.
				return (int)playedRegion[1];
			}
		}
		return -1;
	}
	
	public int getPlayedRegionEnd() {
		return (int)playedRegion[1];
	}
}
