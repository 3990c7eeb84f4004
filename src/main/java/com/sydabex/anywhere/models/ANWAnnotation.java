package com.sydabex.anywhere.models;

/**
 * One annotation to draw. The type is one of the TYPE_ANNOTATION_* values, and param1 to param5
 * are kept as the strings passed in; this class never parses them.
 */
public class ANWAnnotation {

    /**
     * TYPE_ANNOTATION_LINE
     */
    public final static int TYPE_ANNOTATION_LINE = 1;

    /**
     * TYPE_ANNOTATION_ARROW
     */
    public final static int TYPE_ANNOTATION_ARROW = 2;

    /**
     * TYPE_ANNOTATION_RECTANGLE
     */
    public final static int TYPE_ANNOTATION_RECTANGLE = 4;

    /**
     * TYPE_ANNOTATION_ELLIPSE
     */
    public final static int TYPE_ANNOTATION_ELLIPSE = 8;

    /**
     * TYPE_ANNOTATION_CHECKMARK
     */
    public final static int TYPE_ANNOTATION_CHECKMARK = 16;

    /**
     * TYPE_ANNOTATION_TEXT
     */
    public final static int TYPE_ANNOTATION_TEXT = 32;

    /**
     * The type values are distinct powers of two (1, 2, 4, 8, 16, 32), so they can also be
     * combined as bit flags. For example, LINE | TEXT = 33.
     */
    private int type;
    private String contentID;
    private String annotationID;
    private String color;
    /**
     * Any of the five params may be null. getP1 to getP5 return them exactly as stored.
     */
    private String param1;
    private String param2;
    private String param3;
    private String param4;
    private String param5;

    /**
     * Every new annotation starts as not drawn. Only setAlreadyDraw changes this afterwards.
     */
    private boolean alreadyDraw;

    /**
     * Instantiates a new instance of ANWAnnotation.
     *
     * @param type         the type
     * @param contentID    the content identifier
     * @param annotationID the annotation identifier
     * @param color        the color
     * @param param1       the first param
     * @param param2       the second param
     * @param param3       the third param
     * @param param4       the fourth param
     * @param param5       the fifth param
     */
    public ANWAnnotation(int type, String contentID, String annotationID, String color, String param1, String param2, String param3, String param4, String param5) {
        this.type = type;
        this.contentID = contentID;
        this.annotationID = annotationID;
        this.color = color;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
        this.param5 = param5;

        alreadyDraw = false;
    }

    /**
     * Gets a value indicating if the annotation is already drawn.
     *
     * @return true if already drawn
     */
    public boolean isAlreadyDraw() {
        return alreadyDraw;
    }

    /**
     * Sets a value indicating if the annotation is already drawn.
     *
     * @param alreadyDraw the alreadyDraw value
     */
    public void setAlreadyDraw(boolean alreadyDraw) {
        this.alreadyDraw = alreadyDraw;
    }

    /**
     * Gets the type of the annotation.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Gets the content identifier.
     *
     * @return the content identifier
     */
    public String getContentID() {
        return contentID;
    }

    /**
     * Gets the annotation identifier.
     *
     * @return the annotation identifier
     */
    public String getAnnotationID() {
        return annotationID;
    }

    /**
     * Gets the color of the annotation.
     *
     * @return the color
     */
    public String getColor() {
        return color;
    }

    /**
     * Gets the first param.
     *
     * @return the first param
     */
    public String getP1() {
        return param1;
    }

    /**
     * Gets the second param.
     *
     * @return the second param
     */
    public String getP2() {
        return param2;
    }

    /**
     * Gets the third param.
     *
     * @return the third param
     */
    public String getP3() {
        return param3;
    }

    /**
     * Gets the fourth param.
     *
     * @return the fourth param
     */
    public String getP4() {
        return param4;
    }

    /**
     * Gets the fifth param.
     *
     * @return the fifth param
     */
    public String getP5() {
        return param5;
    }
}
