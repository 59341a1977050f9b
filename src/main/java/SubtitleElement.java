// 字幕物件
class SubtitleElement {
    private final static long serialVersionUID = 1L;
    int rowIndex;       // 資料列索引，第幾列
    /**
     * -1 marks an unset start time. TextPanel.getTimeToLocalPix returns -1 for it, so the element
     * is never drawn.
     */
    int startTimeMs=-1; // 此字幕元素的起始時間點，-1為未設定
    /**
     * Set while the label is pressed or dragged. TextPanel paints edited elements cyan and all
     * others black.
     */
    boolean edited=false; // 這個字幕元素是否使用者人為編輯過的

    String text; // 字幕元素的文字
    
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    SubtitleElement(){
    }
    SubtitleElement(String text){
        this.text = text;
    }
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
    
    public int getStartTimeMs() {
        return startTimeMs;
    }

    public void setStartTimeMs(int startTimeMs) {
        this.startTimeMs = startTimeMs;
    }

    @Override
    public String toString(){
        return "Time: " + EditUI.getMsToHMS(startTimeMs) + ", "+startTimeMs + "ms; String: " + text; 
    }
}
