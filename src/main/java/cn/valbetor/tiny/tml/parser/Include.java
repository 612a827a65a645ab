package cn.valbetor.tiny.tml.parser;

/**
 * One include element found by IncludeReplacer: its text span and the url it points at.
 */
class Include {
    private int start;
    private int end;
    private String url;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
