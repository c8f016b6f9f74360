package org.evnovex.jaf.settings;

/**
 * Thrown if value is not found in a defined storage.
 */
public class ValueNotFoundException extends RuntimeException {

    private static final long serialVersionUID = -9157184457769665462L;

    /**
     * Creates an instance of exception.
     * @param message Value not found message.
     */
    public ValueNotFoundException(final String message) {
        // The exception is unchecked, so callers that use defaults must catch it explicitly.
        super(message);
    }

}
