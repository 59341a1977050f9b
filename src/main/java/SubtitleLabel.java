import javax.swing.JLabel;

class SubtitleLabel extends JLabel {
    private final static long serialVersionUID = 1L;
    SubtitleElement subtitleElement;
    
    /**
     * The label text is copied from the element only here. A later SubtitleElement.setText does
     * not change it.
     */
    public SubtitleLabel(SubtitleElement se){
        super(se.getText());
        subtitleElement = se;
    }

    public SubtitleElement getSubtitleElement() {
        return subtitleElement;
    }

    public void setSubtitleElement(SubtitleElement subtitleElement) {
        this.subtitleElement = subtitleElement;
    }
}
