package org.evnovex.jaf.security.pwdmeter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * This class is the builder of the {@link PasswordStrengthChecker} implementations.
 *
 */
public final class PasswordCheckerBuilder {

	/**
	 * Default min password length. Standard default is 6 characters.
	 */
	private static final int DEFAULT_PASSWORD_MIN_LENGTH = 6;
	/**
	 * This enum defines the kind of checker to add to a combiner checker
	 *
	 */
	public static enum CheckerType {
		/**
		 * This type returns a checker that evaluates the quantity of characters
		 * of the password
		 */
		LENGTH_TYPE,
		/**
		 * This type returns a checker that evaluates the quantity of numbers of
		 * the password
		 */
		NUMBERS_COUNT_TYPE,
		/**
		 * This type returns a checker that evaluates the quantity of symbols of
		 * the password
		 */
		SYMBOLS_COUNT_TYPE,
		/**
		 * This type returns a checker that evaluates the quantity of uppercase
		 * letters of the password
		 */
		UPPERCASE_COUNT_TYPE,
		/**
		 * This type returns a checker that evaluates thequantity of lowercase
		 * letters of the password
		 */
		LOWERCASE_COUNT_TYPE,
		/**
		 * This type returns a checker that evaluates sequential characters
		 */
		SEQUENTIAL_COUNT_TYPE,
		/**
		 * This type returns a checker that evaluates middle numbers or symbols
		 * inside the password
		 */
		MIDDLE_TYPE,
		/**
		 * This type returns a checker that evaluates consecutive uppercase
		 * letter occurences
		 */
		CONSECUTIVE_UPPERCASE_LETTERS_COUNT_TYPE,
		/**
		 * This type returns a checker that evaluates consecutive lowercase
		 * letter occurences
		 */
		CONSECUTIVE_LOWERCASE_LETTERS_COUNT_TYPE,
		/**
		 * This type returns a checker that evaluates consecutive numbers
		 * occurences
		 */
		CONSECUTIVE_NUMBERS_COUNT_TYPE,
		/**
		 * This type returns a checker that evaluates if the password is composed only by
		 * letters
		 */
		LETTERS_ONLY_TYPE,
		/**
		 * This type returns a checker that evaluates if the password is composed only by
		 * numbers
		 */
		NUMBERS_ONLY_TYPE,
		/**
		 * This type returns a checker that evaluates if there is characters repeated in the password
		 */
		REPEAT_CHARACTERS_TYPE,
		/**
		 * This type returns a checker that evaluates if the password is composed only by
		 * symbols
		 */
		SYMBOLS_ONLY_TYPE

	};
	/**
	 * These instances are shared by every builder, so each checker must keep no per-password
	 * state; uniqueness is judged by class, not by instance.
	 */
	private static final PasswordStrengthChecker LENGTH_CHECKER = new LengthPasswordStrengthChecker(
			DEFAULT_PASSWORD_MIN_LENGTH);
	private static final PasswordStrengthChecker NUMBERS_COUNT_CHECKER = new NumbersCountPasswordStrengthChecker();
	private static final PasswordStrengthChecker SYMBOLS_COUNT_CHECKER = new SymbolsCountPasswordStrengthChecker();
	private static final PasswordStrengthChecker UPPERCASE_COUNT_CHECKER = new UppercaseCharactersCountPasswordStrengthChecker();
	private static final PasswordStrengthChecker LOWERCASE_COUNT_CHECKER = new LowercaseCharactersCountPasswordStrengthChecker();
	private static final PasswordStrengthChecker SEQUENTIAL_COUNT_CHECKER = new SequentialCharactersPasswordStrengthChecker();
	private static final PasswordStrengthChecker MIDDLE_CHECKER = new MiddlePasswordStrengthChecker();
	private static final PasswordStrengthChecker CONSECUTIVE_UPPERCASE_LETTERS_COUNT_CHECKER = new ConsecutiveUppercaseLettersCountPasswordStrengthChecker();
	private static final PasswordStrengthChecker CONSECUTIVE_LOWERCASE_LETTERS_COUNT_CHECKER = new ConsecutiveLowercaseLettersCountPasswordStrengthChecker();
	private static final PasswordStrengthChecker CONSECUTIVE_NUMBERS_COUNT_CHECKER = new ConsecutiveNumbersCountPasswordStrengthChecker();
	private static final PasswordStrengthChecker LETTERS_ONLY_CHECKER = new LettersOnlyPasswordStrengthChecker();
	private static final PasswordStrengthChecker NUMBERS_ONLY_CHECKER = new NumbersOnlyPasswordStrengthChecker();
	private static final PasswordStrengthChecker REPEAT_CHARACTERS_CHECKER = new RepeatCharactersPasswordStrengthChecker();
	private static final PasswordStrengthChecker SYMBOLS_ONLY_CHECKER = new SymbolsOnlyPasswordStrengthChecker();



	/**
	 * Order of insertion is the order handed to the combiner in get(); at most one checker per
	 * concrete class is kept here.
	 */
	private final List<PasswordStrengthChecker> checkers = new ArrayList<>();

	/**
	 * Builder initialization method
	 *
	 * @return a new instance of this builder with the initial state
	 */
	public static PasswordCheckerBuilder createInstance() {
		return new PasswordCheckerBuilder();
	}

	/**
	 * This method adds all checkers, including the length checker with the
	 * default minimum password length.
	 *
	 * @return the configured builder with all checkers.
	 */
	public static PasswordCheckerBuilder createDefault() {

		// Insertion order below fixes the order the combined checker receives its checkers.
		final PasswordCheckerBuilder builder = createInstance();

		// The length checker here uses the default minimum of 6; a builder wanting another minimum
		// must start from createInstance() and call addLengthChecker instead.
		builder.addChecker(LENGTH_CHECKER);
		builder.addChecker(NUMBERS_COUNT_CHECKER);
		builder.addChecker(SYMBOLS_COUNT_CHECKER);
		builder.addChecker(UPPERCASE_COUNT_CHECKER);
		builder.addChecker(LOWERCASE_COUNT_CHECKER);
		builder.addChecker(SEQUENTIAL_COUNT_CHECKER);
		builder.addChecker(MIDDLE_CHECKER);
		builder.addChecker(CONSECUTIVE_UPPERCASE_LETTERS_COUNT_CHECKER);
		builder.addChecker(CONSECUTIVE_LOWERCASE_LETTERS_COUNT_CHECKER);
		builder.addChecker(CONSECUTIVE_NUMBERS_COUNT_CHECKER);
		builder.addChecker(LETTERS_ONLY_CHECKER);
		builder.addChecker(NUMBERS_ONLY_CHECKER);
		builder.addChecker(REPEAT_CHARACTERS_CHECKER);
		builder.addChecker(SYMBOLS_ONLY_CHECKER);

		return builder;
	}

	/**
	 * Private constructor to instanciate the builder
	 */
	private PasswordCheckerBuilder() {
	}

	/**
	 * This method add the given checker.
	 * <p>
	 * This method checks that only one and unique cheker of each type is added
	 * to the final checker.
	 *
	 * @param checker
	 *            the non null checker
	 *            {@link PasswordStrengthChecker#getStrength(String)} method
	 *            call.
	 * @return this builder object
	 * @throws IllegalArgumentException
	 *             if an given checker is already added.
	 */
	private PasswordCheckerBuilder addChecker(final PasswordStrengthChecker checker) {

		// A null checker is rejected with IllegalArgumentException before the uniqueness scan
		// would dereference it.
		Validate.notNull(checker);
		// Must run before the add, or a duplicate would already be in the list when the exception
		// is thrown.
		uniqueCheckerValidate(checker);
		checkers.add(checker);

		return this;
	}

	/**
	 * This method adds the length checker initialized with the desired minimun
	 * password length. This method must generate and add a
	 * {@link LengthPasswordStrengthChecker} instance initialized with the given
	 * value and add it into the chain.
	 * <p>
	 * This method checks that only one and unique cheker of each type is added
	 * to the final checker.
	 *
	 * @param minPasswordLength
	 *            the minimum password length
	 * @return this builder object
	 * @throws IllegalArgumentException
	 *             if the length validation checker is already added.
	 */
	public PasswordCheckerBuilder addLengthChecker(final int minPasswordLength) {
		// Built with the same class as LENGTH_CHECKER, so this call fails if LENGTH_TYPE was
		// already added, and adding LENGTH_TYPE later fails too.
		final LengthPasswordStrengthChecker checker = new LengthPasswordStrengthChecker(minPasswordLength);

		// No null check is needed because the checker was just created; the minimum length is
		// passed on unvalidated, so zero or negative values reach the checker as given.
		uniqueCheckerValidate(checker);
		checkers.add(checker);

		return this;
	}

	/**
	 * Validates that a new specific checker is unique in this builder state.
	 *
	 * @param newChecker
	 *            the checker to insert
	 * @throws IllegalArgumentException
	 *             if a checker of the same kind is already added to this
	 *             builder.
	 */
	private void uniqueCheckerValidate(final PasswordStrengthChecker newChecker) {

		// Linear scan over the added checkers; with at most one per class the list stays at most
		// as long as the number of checker classes.
		for (final PasswordStrengthChecker checker : checkers) {
			// Compares exact classes, so a subclass of an existing checker would count as a
			// different kind and be accepted.
			Validate.isTrue(!checker.getClass().equals(newChecker.getClass()), "checker "
					+ checker.getClass().getSimpleName() + " already exists");
		}

	}

	/**
	 * Adds a checker by his type.
	 *
	 * @param checkerType
	 *            a checker type to add. It must be one of the
	 *            {@link CheckerType} elements.
	 * @return this builder object
	 * @throws IllegalArgumentException
	 *             if an given checker is already added.
	 */
	public PasswordCheckerBuilder addChecker(final CheckerType checkerType) {

		// Using switch to verify the existance of value corresponding to an
		// enum
		// field.
		final PasswordCheckerBuilder passwordCheckerBuilder;
		// A null checkerType throws NullPointerException here, before any checker is added.
		switch (checkerType) {
		case LENGTH_TYPE:
			passwordCheckerBuilder = addChecker(LENGTH_CHECKER);
			break;
		case NUMBERS_COUNT_TYPE:
			passwordCheckerBuilder = addChecker(NUMBERS_COUNT_CHECKER);
			break;
		case SYMBOLS_COUNT_TYPE:
			passwordCheckerBuilder = addChecker(SYMBOLS_COUNT_CHECKER);
			break;
		case UPPERCASE_COUNT_TYPE:
			passwordCheckerBuilder = addChecker(UPPERCASE_COUNT_CHECKER);
			break;
		case LOWERCASE_COUNT_TYPE:
			passwordCheckerBuilder = addChecker(LOWERCASE_COUNT_CHECKER);
			break;
		case SEQUENTIAL_COUNT_TYPE:
			passwordCheckerBuilder = addChecker(SEQUENTIAL_COUNT_CHECKER);
			break;
		case MIDDLE_TYPE:
			passwordCheckerBuilder = addChecker(MIDDLE_CHECKER);
			break;
		case CONSECUTIVE_UPPERCASE_LETTERS_COUNT_TYPE:
			passwordCheckerBuilder = addChecker(CONSECUTIVE_UPPERCASE_LETTERS_COUNT_CHECKER);
			break;
		case CONSECUTIVE_LOWERCASE_LETTERS_COUNT_TYPE:
			passwordCheckerBuilder = addChecker(CONSECUTIVE_LOWERCASE_LETTERS_COUNT_CHECKER);
			break;
		case CONSECUTIVE_NUMBERS_COUNT_TYPE:
			passwordCheckerBuilder = addChecker(CONSECUTIVE_NUMBERS_COUNT_CHECKER);
			break;
		case NUMBERS_ONLY_TYPE:
			passwordCheckerBuilder = addChecker(NUMBERS_ONLY_CHECKER);
			break;
		case LETTERS_ONLY_TYPE:
			passwordCheckerBuilder = addChecker(LETTERS_ONLY_CHECKER);
			break;
		case REPEAT_CHARACTERS_TYPE:
			passwordCheckerBuilder = addChecker(REPEAT_CHARACTERS_CHECKER);
			break;
		case SYMBOLS_ONLY_TYPE:
			passwordCheckerBuilder = addChecker(SYMBOLS_ONLY_CHECKER);
			break;

		default:
			// Reached only if CheckerType gains a constant with no case above; every current
			// constant has a case.
			throw new IllegalArgumentException("checker does not exist");
		}

		return passwordCheckerBuilder;
	}

	/**
	 * This method must return the implementation of the
	 * {@link PasswordStrengthChecker} consisting in a combination of all
	 * elements that this builder contain.
	 * <p>
	 * The length checker must be added only if the user had added it.
	 *
	 * @return the checker with the same kind of checkers that this builder
	 *         conains.
	 */
	public PasswordStrengthChecker get() {
		// The array is a snapshot, so checkers added to this builder afterwards do not affect an
		// already returned checker; calling get() with nothing added passes an empty array.
		return new CombinerPasswordStrengthChecker(checkers.toArray(new PasswordStrengthChecker[checkers.size()]));
	}

}
