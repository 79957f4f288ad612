/*
 * Marks an error whose report should leave out technical details.
 */
package misaza.plugins.common;

public class ExceptionWithoutTechnicalInformation extends Exception {

    public ExceptionWithoutTechnicalInformation(String message) {
        super(message);
    }

}
