/*
 * Lays out one timeline row of subtitle labels and edits their timing with the mouse. A left
 * double-click takes the next sentence from EditUI's text area through nextString and appends a
 * label whose start time comes from the click. A press and drag moves a label's start time between
 * its neighbours, and a right-click on the last label returns its text to the text area. Each
 * repaint rebuilds the child components from the label list, keeping only labels whose start falls
 * in this row. Positions pass through local pixel, global pixel, wave index and milliseconds;
 * waveFreq and textHeight are static, so every panel shares them.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

/**
 * One row of the subtitle timeline. Row rowIndex shows global pixels validWidth*rowIndex up to
 * validWidth*(rowIndex+1)-2. One pixel spans scaleZoom wave samples, and waveFreq samples make one
 * second.
 */
public class TextPanel extends JPanel {
    private final static long serialVersionUID = 1L;
    public final static int SENTENCE_MODE=1;    // 整句模式
    public final static int WORD_MODE=2;        // 單字模式

    int rowIndex; // 面板位置代號
    /**
     * Static, so each constructor call overwrites it for all panels, and the static
     * getWaveIndexToMs depends on it.
     */
    static int waveFreq; // 波動頻率
    
    String subtitle;    // 此面板存有的字幕內容
    /**
     * Held by reference, not copied. The mouse handlers keep start times in increasing order,
     * which paintSentenceMode relies on when it sizes each label by the gap to the next one.
     */
    LinkedList <SubtitleLabel> sentsLabels; // 字幕元素的列表，紀錄這個面板中字幕元素的文字

    int scaleZoom; // 縮放倍率
    /**
     * Static: a change through setTextHeight affects labels created afterwards and the font of
     * every panel's next paint.
     */
    static int textHeight=18; // 文字高度
    int textTopInterval=2;  // 與文字上層的間隔

    int analyzeMode;  // 分析模式
    
    JLabel dragedLabel=null;
    /**
     * Distance from a label's left edge to the press point, so a drag moves the label without it
     * jumping to put its left edge under the cursor.
     */
    int mouseClickShift;
    /**
     * Set by a left press on a label and cleared on release or double-click; mouseDragged moves a
     * label only while it is non-null.
     */
    SubtitleLabel targetLabel=null;
    boolean mouseDraging=false;

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(30, 28);
    }

    @Override
    public Dimension getPreferredSize() {
        // Keeps the width the layout gives but pins the height at 28.
        Dimension d = super.getPreferredSize();
        d.setSize(d.width, 28);
        return d;
    }

    /**
     * Leaves sentsLabels null and scaleZoom zero; setSents or setSentsLabels must supply the list
     * before the panel paints.
     */
    public TextPanel(){
        
    }
    // 建構子
    public TextPanel(LinkedList<SubtitleLabel> sentsLabels, int waveFreq, int scaleZoom, int rowIndex, int analyzeMode) {
        System.out.println("Initital text panel");
        this.sentsLabels = sentsLabels; // 字幕文字列
        this.scaleZoom = scaleZoom; // 縮放倍率
        this.rowIndex = rowIndex;   // 面板資料列索引
        this.analyzeMode = analyzeMode; // 分析模式
        TextPanel.waveFreq = waveFreq; // 波動頻率
        
        this.setBackground(new Color(204,255,255)); // 背景顏色
        
        // 鼠標的響應
        MouseInputAdapter mouseHandler = new MouseInputAdapter() {
            
            // 用鼠標點兩下，產生新的字幕元素
            private void createNewSentence(MouseEvent e){
                // 如果最後面的已經超過此點的話，就先不處理
                if(sentsLabels.size()>0 && getWaveIndexToMs(getLocalPixToWaveIndex(e.getPoint().x))< 
                        sentsLabels.getLast().getSubtitleElement().getStartTimeMs()){
                    // A click earlier than the last label's start would break the increasing order
                    // of start times, so it is ignored.
                    return;
                }
                EditUI.getInfoLabel().setText(getInfoByPix(e.getPoint().x));
                System.out.println("Add new sentence at Local("+e.getPoint().x+"), Time: "+
                        getWaveIndexToMs(getLocalPixToWaveIndex(e.getPoint().x))+
                        ", SentsLabel count: "+sentsLabels.size()+", SubtitleElement count: "+sentsLabels.size());
                // Element 0 is the next sentence and element 1 is the remaining text, which
                // replaces the text area below, so each double-click consumes one sentence.
                String []saTemp = nextString(EditUI.getTextArea().getText());
                long startTime = System.currentTimeMillis();
                
                // Nothing is created when the text area is empty or holds only separators.
                if(saTemp[0]==null || saTemp[0].equals("")){
                    return;
                }
                else {
                    // 產生新的LABEL物件，並加到TextPanel裡
                    SubtitleElement se = new SubtitleElement();
                    // Example: local x=100 in row 2 with valid width 800 and scaleZoom 10 gives
                    // wave index (1600+100)*10=17000; at waveFreq 8000 that is 2125 ms.
                    se.setStartTimeMs(getWaveIndexToMs(getLocalPixToWaveIndex(e.getPoint().x)));
                    EditUI.setPlayStartWaveIndex(getLocalPixToWaveIndex(e.getPoint().x));
                    se.setText(saTemp[0]);
                    SubtitleLabel sl = new SubtitleLabel(se);
                    sl.setFont(new Font ("新細明體", Font.PLAIN, textHeight));
                    sl.setSize(sl.getPreferredSize());
                    sentsLabels.add(sl);
                    EditUI.getTextArea().setText(saTemp[1]);
                    EditUI.getTextArea().setCaretPosition(0);
                    // The new label is not a child yet, so a hit here is an older label; it is cut
                    // to end at the click point.
                    if(findComponentAt(e.getPoint()) instanceof SubtitleLabel){
                        SubtitleLabel trg = (SubtitleLabel)findComponentAt(e.getPoint());
                        trg.setSize(e.getPoint().x-trg.getLocation().x,trg.getPreferredSize().height);
                    }
                    System.out.println("Set text spend: "+(System.currentTimeMillis()-startTime)+"ms.");
                    repaint();
                    System.out.println("Set text and repaint spend: "+(System.currentTimeMillis()-startTime)+"ms.");
                }
            }
            @Override
            public void mouseClicked(MouseEvent e) {
                EditUI.getInfoLabel().setText(getInfoByPix(e.getPoint().x));
                if((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK){
                    // Both presses of the double-click pass through mousePressed first, which is
                    // why targetLabel may be set here.
                    if(e.getClickCount()>=2){
                        createNewSentence(e);
                        // The presses of a double-click go through mousePressed, which marks the
                        // label under the cursor as edited; mouseReleased clears that mark, and so
                        // does this, should it still be set.
                        if(targetLabel!=null){
                            targetLabel.getSubtitleElement().setEdited(false);
                            targetLabel.repaint();
                            mouseDraging = false;
                            targetLabel=null;
                        }
                        return;
                    }
                } else if((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK){
                    // Only the last label can be removed. Its text goes back to the front of the
                    // text area, undoing the double-click that created it. The separator that
                    // nextString dropped, or turned into its ASCII form, is put back, so the next
                    // double-click takes the same sentence again.
                    if(findComponentAt(e.getPoint()) instanceof SubtitleLabel){
                        SubtitleLabel sl = (SubtitleLabel) findComponentAt(e.getPoint()); // 點到的物件
                        if(sl.equals(sentsLabels.getLast())){
                            SubtitleLabel last = sentsLabels.removeLast();
                            String text = last.getText();
                            // A sentence may end with a closing bracket after its separator.
                            // Example: for "好.」", end points at '.', whose index 3 in ";:,.?!"
                            // maps it back to '。'.
                            int end = text.endsWith("」") ? text.length()-2 : text.length()-1;
                            // end is negative for empty text or a lone "」", which leaves sep at
                            // -1.
                            int sep = end>=0 ? ";:,.?!".indexOf(text.charAt(end)) : -1;
                            if(!EditUI.getSwapCharCheckBox().isSelected()){
                                // In plain mode the separator was dropped, and a line break is put
                                // back in its place; any separator makes nextString stop at the
                                // same point.
                                text += "\n";
                            } else if(sep>=0){
                                text = text.substring(0,end)+"；：，。？！".charAt(sep)+text.substring(end+1);
                            }
                            EditUI.getTextArea().insert(text,0);
                            EditUI.getTextArea().setCaretPosition(0);
                            repaint();
                        }
                    } else {
                        // A right-click that hits no label opens EditUI's font size menu at the
                        // click position.
                        EditUI.getFontSizeMenu().show(TextPanel.this, e.getX(), e.getY());
                    }
                }
            }

            public void mousePressed(MouseEvent e) {
                EditUI.getInfoLabel().setText(getInfoByPix(e.getPoint().x));
                if((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK){
                    if(findComponentAt(e.getPoint()) instanceof SubtitleLabel){
                        SubtitleLabel sl = (SubtitleLabel)findComponentAt(e.getPoint());
                        targetLabel = sl;
                        // An edited element is drawn cyan by paintSentenceMode until mouseReleased
                        // clears the flag.
                        sl.getSubtitleElement().setEdited(true);
                        mouseDraging = false;
                        mouseClickShift = e.getPoint().x-sl.getX();
                        EditUI.getInfoLabel().setText(getInfoByPix(e.getPoint().x));
                    }
                }
            }
            
            public void mouseDragged(MouseEvent e) {
                mouseDraging = true;
                if(targetLabel!=null){
                    // Subtracting the grab offset makes the wave index follow the label's left
                    // edge rather than the cursor.
                    int waveIndex = getLocalPixToWaveIndex(e.getX()-mouseClickShift);
                    EditUI.getInfoLabel().setText("Time/Pix: "+EditUI.getMsToHMS(getWaveIndexToMs(waveIndex))+"/"
                        +getWaveIndexToPix(waveIndex));
                    WavePanel wp = EditUI.getWavePanel()[rowIndex%EditUI.dataRows];
                    wp.setMouseLine(e.getX()-mouseClickShift-1);
                
                int index = sentsLabels.indexOf(targetLabel);
                if(index==-1){
                    System.out.println("Error: I can't find the SubtitleElement object in SubtitleElement list.");
                }
                int lastIndex = index-1;
                int nextIndex = index+1;
                int rightLimit,leftLimit;
                // Limits are global pixels 4 away from each neighbour's start; the last label has
                // no right limit and the first may go down to 0.
                if(index==sentsLabels.size()-1) {// 最後一個字幕元素
                    rightLimit = Integer.MAX_VALUE;
                } else {    // 非最後一個字幕元素
                    rightLimit = getTimeToGlobalPix(sentsLabels.get(nextIndex).getSubtitleElement().getStartTimeMs())-4;
                }
                if(index==0){
                    leftLimit = 0;
                }else {
                    SubtitleLabel lastSl = sentsLabels.get(lastIndex);
                    leftLimit = getTimeToGlobalPix(lastSl.getSubtitleElement().getStartTimeMs());
                    leftLimit += 4;
                }
                // Example: with the previous label at 2000 ms, waveFreq 8000 and scaleZoom 10,
                // leftLimit is 1600+4=1604; dragging to or past it pins the start at wave index
                // 1605*10=16050, 2006 ms.
                if(getWaveIndexToPix(waveIndex)<=leftLimit){
                    System.out.println("Left limt touch!, Set wave start time to "+getWaveIndexToMs(getLocalPixToWaveIndex(leftLimit)));
                    targetLabel.getSubtitleElement().setStartTimeMs(getWaveIndexToMs(getGlobalPixToWaveIndex(leftLimit+1)));
                    repaint();
                    return;
                }
                else if(getWaveIndexToPix(waveIndex)>=rightLimit){
                    // One pixel inside the right limit, mirroring the left case; play start is not
                    // moved when a limit is hit.
                    targetLabel.getSubtitleElement().setStartTimeMs(getWaveIndexToMs(getGlobalPixToWaveIndex(rightLimit-1)));
                    repaint();
                    return;
                }
                targetLabel.getSubtitleElement().setStartTimeMs(getWaveIndexToMs(waveIndex));
                targetLabel.getSubtitleElement().setEdited(true);
                // Playback then starts at the label's new position.
                EditUI.setPlayStartWaveIndex(waveIndex);
                repaint();
              }   else if((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK
                      && findComponentAt(e.getPoint()) instanceof JPanel){
                  return;
              }
            }
            
            public void mouseReleased(MouseEvent e){
                // Every TextPanel is repainted because a drag can carry a start time past this
                // row's edge, and only the row whose range holds it will draw the label.
                if(targetLabel!=null){
                    System.out.println("Set targetLabel not editing");
                    targetLabel.getSubtitleElement().setEdited(false);
                    targetLabel.repaint();
                    mouseDraging = false;
                    targetLabel=null;
                    for(TextPanel tp : EditUI.getTextPanel()){
                        tp.repaint();
                    }
                    return;
                }
            }
        
            public void mouseMoved(MouseEvent me) {
                 // Follows the cursor with a line on the wave panel paired with this row.
                 WavePanel wp = EditUI.getWavePanel()[rowIndex%EditUI.dataRows];
                 wp.setMouseLine(me.getX());
            }
        };
        // The same adapter serves as both listeners, so press, drag and release share targetLabel
        // and mouseClickShift.
        addMouseMotionListener(mouseHandler);
        addMouseListener(mouseHandler);
    }

    // 切割字幕文字用
    private String []nextString(String subtitle){
        long startTime = System.currentTimeMillis();
        int []r = new int[2];
        // 尋找一串合法字幕字串(r[0],r[1]) 並分開放
        r[0] = -1;
        r[1] = -1;
        boolean textStart = false;
        String rString[] = new String[2];
        rString[0] = "";
        rString[1] = "";
        // Leading invalid characters are skipped, so extra separators left at the front of the
        // rest are passed over on the next call.
        for(int i=0;i<subtitle.length();i++) {
            if(isValidString(subtitle.charAt(i))) {
                if(!textStart){
                    textStart = true;
                    r[0]=i;
                }
            } else {
                if(textStart) {
                    r[1]=i;
                    break;
                }
            }
        }
        // 未找到字串
        if(!textStart) {
            System.out.println("Get next string spend: "+(System.currentTimeMillis()-startTime)+"ms.");
            return rString;
        }
        // 找到字串，但尚未找到下一個檢查符號
        if(r[1]==-1) {
            // Without a following separator, the sentence runs to the end of the text and the rest
            // is empty.
            rString[0] = subtitle.substring(r[0]);
            if(EditUI.getSwapCharCheckBox().isSelected()){
            	replaceChar(rString[0]);
            }
            rString[1] = "";
            System.out.println("Get next string spend: "+(System.currentTimeMillis()-startTime)+"ms.");
            return rString;
        }
        // 找到字串，和下一個檢查符號
        if(EditUI.getSwapCharCheckBox().isSelected()){
        	int shift=1;
        	// A closing bracket right after the separator stays with the sentence, so the rest
        	// never starts with it.
        	if(subtitle.length()>r[1]+1 && subtitle.charAt(r[1]+1)=='」'){
        		shift=2;
        	}
        	rString[0] = replaceChar(subtitle.substring(r[0],r[1]+shift));
        	rString[1] = subtitle.substring(r[1]+shift);
        }
        else {
        	rString[0] = subtitle.substring(r[0],r[1]);
            // Only the single separator character is dropped.
            rString[1] = subtitle.substring(r[1]+1);
        }
        System.out.println("Get next string spend: "+(System.currentTimeMillis()-startTime)+"ms.");
        return rString;            
    }

    // 是否為合法字元(合法字元)
    private boolean isValidString(char c){  
        // ASCII punctuation is valid here, so half-width commas or periods do not end a sentence.
        char[] sample = {'\r','\n','；','：','，','。',' ','　','？','！'}; // 不合法的字元
        for(char s:sample){
            if(c==s){
                return false;
            }
        }
        return true;
    }

    // 替換全形符號為半形符號(切分字元)
    private String replaceChar(String str){
        // The two arrays are paired by index; mouseClicked maps back with strings in the same
        // order, so all three must stay aligned.
        char []sample = {'；','：','，','。','？','！'}; // 需要置換的字元
        char []toChar = {';',':',',','.','?','!'}; // 要置換的目標字元
        for(int i=0;i<sample.length;i++) {
            str = str.replace(sample[i], toChar[i]);        // 替換字串中對應索引的位置
        }
        return str;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    // 重繪
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        
        // Only SENTENCE_MODE draws labels; any other mode shows the bare background.
        switch(analyzeMode) {
            case SENTENCE_MODE:
                paintSentenceMode(g2d);
                break;
            default:
                break;
        }
    }
    
    public void paintSentenceMode(Graphics2D g2d) {
        // 繪製字幕元素
        g2d.setFont(new Font ("新細明體", Font.PLAIN, textHeight));
        // Children are rebuilt from sentsLabels on each paint, so the list, not the component
        // tree, decides what is shown.
        removeAll();    // 移除所有comp從容器中
        // 取得字幕元素的起始時間，計算它對應的像素位置x，然後放上面板的起始處(offset)，長度依照兩元素起始點之差
        for(int i=0;i<sentsLabels.size();i++){
            SubtitleLabel sl = sentsLabels.get(i);
            int x;
            // x is -1 for an unset start or a start outside this row; such labels are skipped.
            if((x=getTimeToLocalPix(sl.getSubtitleElement().getStartTimeMs()))>=0){
                if(sl.getSubtitleElement().isEdited()){
                    sl.setForeground(Color.cyan);
                }else{
                    sl.setForeground(Color.black);
                }
                if(i<sentsLabels.size()-1){
                    SubtitleLabel nextSl = sentsLabels.get(i+1);
                    long width = nextSl.getSubtitleElement().getStartTimeMs()-sl.getSubtitleElement().getStartTimeMs();
                    // Milliseconds to pixels, done in long to hold ms*waveFreq. Example: a gap of
                    // 500 ms at waveFreq 8000 and scaleZoom 10 is 500*8000/10000=400 pixels.
                    width =width*waveFreq/(scaleZoom*1000);
                    // 前後兩個元素之間重疊時
                    if(sl.getPreferredSize().width>width){
                        if(width<=0){
                            System.err.println("Find cacluation error: width="+width);
                        }
                        sl.setSize((int)width,sl.getPreferredSize().height);
                    }
                    else{
                        sl.setSize(sl.getPreferredSize());
                    }
                }
                else{
                    sl.setSize(sl.getPreferredSize());
                }
                add(sl);
                sl.setBounds(x, textTopInterval, sl.getWidth(), sl.getHeight());
                g2d.setColor(Color.red); // 左邊界線
                // 繪製每個字幕的左邊界線
                g2d.drawLine(x,0,x,getValidHeight());
            }
        }
    }

    // 輸出某像素點的指標資訊
    public String getInfoByPix(int pixIndex){
        String info="Time/Pix: ";
        info += EditUI.getMsToHMS(getWaveIndexToMs(getLocalPixToWaveIndex(pixIndex)));
        // The pixel figure is global: the row's starting pixel plus the local x.
        info += "/" + (getValidWidth()*rowIndex+pixIndex);
        return info;
    }

    // 區域像素位置轉為全域像素位置
    public int getLocalPixToGlobalPix(int x){
        return getValidWidth()*rowIndex+x;
    }

    // 時間轉為全域像素位置
    public int getTimeToGlobalPix(int ms){
        // step1: 用頻率乘上時間(毫秒)，可求出時間前有幾個資訊點，也就是全域波形索引
        // step2: 經過時間前的波形索引，除上縮放比後，得到像素點的位置索引
        return (int)((float)ms * waveFreq / scaleZoom / 1000);
    }
    
    // 時間轉為區域像素位置
    public int getTimeToLocalPix(int ms){
        if(ms == -1){
            return -1;
        }
        int pixIndex =(int)(ms * (double)waveFreq / scaleZoom / 1000);
        int printStartPoint = getValidWidth()*rowIndex;
        // The end test is strict, so the row covers local pixels 0 to width-2. Example: width 800,
        // row 1 accepts global 800 to 1598.
        int printEndPoint = getValidWidth()*(rowIndex+1)-1;
        if(pixIndex>=printStartPoint && pixIndex<printEndPoint){
            return pixIndex-printStartPoint;
        }
        return -1;
    }

    // 設定字幕文字列表
    public void setSents(LinkedList<SubtitleLabel> sentsLabels){
        this.sentsLabels = sentsLabels;
    }


    // 區域像素位置轉為波形索引位置
    public int getLocalPixToWaveIndex(int x){
        // step1: 區域像素位置加上面板資訊點起始位置
        // step2: 根據縮放比放大
        return (getValidWidth()*rowIndex+x)*scaleZoom;
    }
    
    // 全域像素位置轉為波形索引位置
    public int getGlobalPixToWaveIndex(int x){
        return x*scaleZoom;
    }
    
    // 波形索引轉為毫秒
    public static int getWaveIndexToMs(int x){
        // Truncates toward zero: 17005 at waveFreq 8000 gives 2125, the same as 17000.
        return (int) ((double)x/waveFreq*1000);
    }

    // 波形索引轉為全域像素
    public int getWaveIndexToPix(int x){
        // Inverse of getGlobalPixToWaveIndex, with the remainder of the division discarded.
        return (int) ((float) x/ scaleZoom);
    }

    private int getValidHeight(){
        Dimension size = getSize();
        Insets insets = this.getInsets();
        return size.height - insets.top - insets.bottom;
    }
    private int getValidWidth(){
        Dimension size = getSize();
        Insets insets = this.getInsets();
        // Conversions use the current width, so a resize moves the time every pixel stands for; at
        // width 0 every row starts at global pixel 0.
        return size.width - insets.left - insets.right;
    }

    public int getScaleZoom() {
        return scaleZoom;
    }

    public void setScaleZoom(int scaleZoom) {
        // Only stores the value; the panel keeps its old layout until it is repainted.
        this.scaleZoom = scaleZoom;
    }
    // 取得字幕元素列表
    public LinkedList<SubtitleLabel> getSentsLabels() {
        return sentsLabels;
    }
    // 設定字幕元素列表
    public void setSentsLabels(LinkedList<SubtitleLabel> sentsLabels) {
        this.sentsLabels = sentsLabels;
    }
    // 取得字幕文字高度
    public static int getTextHeight() {
        return textHeight;
    }
    // 設定字幕文字高度
    public void setTextHeight(int textHeight) {
        // An instance method that writes the static field, so it changes the text height for every
        // panel.
        TextPanel.textHeight = textHeight;
    }
}
