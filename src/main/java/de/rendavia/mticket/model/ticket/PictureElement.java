package de.rendavia.mticket.model.ticket;

/**
 * A header element showing an image of the template's image map.
 */
public class PictureElement extends HeaderElement {

    private String imageName;

    public final String getImageName() {
        return imageName;
    }
}
