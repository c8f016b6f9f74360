package org.evnovex.jaf.lang;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.app.BaseUserContext;

/**
 * Special unchecked exception for software applications.
 */
public class AppException extends RuntimeException {
	private static final long serialVersionUID = -4073777979014441638L;

	private final String prelocalizedMessage;

	private final List<Object> messageParams;
	private final List<Object> prelocalizedMessageParams;

	/**
	 * If message starts with '@' symbol then it is considered as localizable.
	 */
	public AppException(String message, Object... messageParams) {
		this(null, message, messageParams);
	}

	public AppException(Throwable cause) {
		this(cause, null);
	}

	/**
	 * If message starts with '@' symbol then it is considered as localizable.
	 */
	public AppException(Throwable cause, String message, Object... messageParams) {
		// Messages starting with '@' are resolved through the application string resources when
		// the app context is settled, using the user locale or else the JVM default. Otherwise the
		// raw text is kept.
		super(message != null && message.startsWith(StringResources.REFERENCE_PREFIX) && BaseAppContext.isSettled() ? BaseAppContext.getCurrentStringResources().getResolvedString(BaseUserContext.isSettled() ? BaseUserContext.getCurrentLocale() : Locale.getDefault(), message) : message, cause);
		Validate.notNull(messageParams);

		// The raw message and parameters are kept as given, to be resolved later in any locale.
		this.prelocalizedMessage = message;
		// Parameters are resolved the same way at construction time; an empty vararg gives an
		// immutable empty list.
		this.messageParams = messageParams.length != 0 ? Arrays.asList(BaseAppContext.isSettled() ? BaseAppContext.getCurrentStringResources().getResolvedParams(BaseUserContext.isSettled() ? BaseUserContext.getCurrentLocale() : Locale.getDefault(), messageParams) : messageParams) : Collections.emptyList();
		this.prelocalizedMessageParams = messageParams.length != 0 ? Arrays.asList(messageParams) : Collections.emptyList();
	}

	/**
	 * Obtains the message resolved for the English locale.
	 */
	@Override
	public String getMessage() {
		String message = super.getMessage();
		if (message != null) {
			// Always formats for English, whatever locale was used at construction.
			message = getResolvedMessage(Locale.ENGLISH, message, messageParams);
		}
		return message;
	}

	/**
	 * Obtains resolved localized message.
	 */
	public String getResolvedMessage() {
		String message = prelocalizedMessage;
		if (message != null) {
			message = getResolvedMessage(BaseUserContext.isSettled() ? BaseUserContext.getCurrentLocale() : Locale.getDefault(), message, prelocalizedMessageParams);
		}
		return message;
	}

	/**
	 * Obtains resolved localized message using specified string resource.
	 */
	public String getResolvedMessage(StringResources stringResources) {
		Validate.notNull(stringResources);

		return getResolvedMessage(BaseUserContext.isSettled() ? BaseUserContext.getCurrentLocale() : Locale.getDefault(), stringResources);
	}

	/**
	 * Obtains resolved localized message using specified locale and string
	 * resource.
	 */
	public String getResolvedMessage(Locale locale, StringResources stringResources) {
		Validate.notNull(locale);
		Validate.notNull(stringResources);

		String message = prelocalizedMessage;
		if (message != null) {
			message = getResolvedMessage(locale, stringResources, message, prelocalizedMessageParams);
		}
		return message;
	}

	/**
	 * Obtains resolved message for given locale.
	 */
	private String getResolvedMessage(Locale locale, String message, List<Object> messageParams) {
		Validate.notNull(locale);
		Validate.notNull(message);
		Validate.notNull(messageParams);

		return getResolvedMessage(locale, BaseAppContext.isSettled() ? BaseAppContext.getCurrentStringResources() : null, message, messageParams);
	}

	/**
	 * Obtains resolved message for given locale and string resource.
	 */
	private String getResolvedMessage(Locale locale, StringResources stringResources, String message, List<Object> messageParams) {
		Validate.notNull(locale);
		Validate.notNull(message);
		Validate.notNull(messageParams);

		// Without string resources, a plain message is formatted with MessageFormat, while an
		// unresolved '@' key is shown as "key: [params]" so that it is never parsed as a pattern.
		return stringResources != null ? stringResources.formatMessage(locale, message, messageParams.toArray()) : !message.startsWith(StringResources.REFERENCE_PREFIX) ? MessageFormat.format(message, messageParams.toArray()) : MessageFormat.format("{0}: {1}", message, messageParams.toString());
	}

	/**
	 * Walks the cause chain and returns the first AppException, which may be the argument itself,
	 * or null if there is none. A cyclic chain without an AppException would loop forever.
	 */
	public static AppException getResolvedAppException(Throwable exception) {
		Validate.notNull(exception);

		Throwable originException = exception;
		while (!(originException instanceof AppException)) {
			Throwable cause = originException.getCause();
			if (cause == null) {
				break;
			}
			originException = cause;
		}

		return originException instanceof AppException ? (AppException)originException : null;
	}
}
