package de.rendavia.mticket.model.widget;

/**
 * A home-screen widget: its id, size and type, as in the "appwidget" table.
 */
public class WidgetData {
    private final int id;
    private final int width;
    private final int height;
    private final int type;

    public WidgetData(int id, int width, int height, int type) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getType() {
        return type;
    }
}
