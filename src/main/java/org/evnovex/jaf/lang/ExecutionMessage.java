package org.evnovex.jaf.lang;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.joda.time.LocalDateTime;

/**
 * Contains run-time message
 */
public class ExecutionMessage implements Serializable {
    //region Fields

    private static final long serialVersionUID = 7206818200793628978L;

    private final ExecutionMessageType type;
    private final String text;
    private final Throwable exception;

    private final LocalDateTime createdAt;
    private final String creatorClassName;
    private final String creatorMethodName;
    private final String creatorFileName;
    private final Integer creatorLineNumber;

    //endregion Fields

    //region Constructors

    /**
     * Creates message instance with {@link org.evnovex.jaf.lang.ExecutionMessageType#INFO} message type
     *
     * @param text Message text
     */
    public ExecutionMessage(String text) {
        this(ExecutionMessageType.INFO, text, null);
    }

    /**
     * Creates message instance with {@link org.evnovex.jaf.lang.ExecutionMessageType#ERROR} message type
     *
     * @param exception Exception
     */
    public ExecutionMessage(Throwable exception) {
        this(ExecutionMessageType.ERROR, null, exception);
    }

    /**
     * Creates message instance with {@link org.evnovex.jaf.lang.ExecutionMessageType#ERROR} message type
     *
     * @param text      Message text
     * @param exception Exception
     */
    public ExecutionMessage(String text, Throwable exception) {
        this(ExecutionMessageType.ERROR, text, exception);
    }

    /**
     * Creates message instance
     *
     * @param type Message type
     * @param text Message text
     */
    public ExecutionMessage(ExecutionMessageType type, String text) {
        this(type, text, null);
    }

    /**
     * Creates message instance
     *
     * @param type      Message type
     * @param text      Message text
     * @param exception Exception
     */
    public ExecutionMessage(ExecutionMessageType type, String text, Throwable exception) {
        this(type, text, exception, new LocalDateTime());
    }

    /**
     * Creates message instance
     *
     * @param type      Message type
     * @param text      Message text
     * @param exception Exception
     * @param createdAt Date and time of message creation
     */
    public ExecutionMessage(ExecutionMessageType type,
                            String text,
                            Throwable exception,
                            LocalDateTime createdAt) {
        Validate.notNull(type);
        Validate.notNull(createdAt);

        this.type = type;
        this.exception = exception;
        this.text = text;

        this.createdAt = createdAt;

        // Walks the current stack to find the first frame past this class's own constructor
        // frames; that frame is recorded as the creator.
        String thisClassName = getClass().getName();
        StackTraceElement callerStackTraceElement = null;
        boolean insideClassInstance = false;

        // getStackTrace starts with frames of the thread machinery itself, so the loop skips
        // everything until it first meets a frame of this class.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int stackTraceElementIndex = 0; stackTraceElementIndex != stackTrace.length; stackTraceElementIndex++) {
            StackTraceElement stackTraceElement = stackTrace[stackTraceElementIndex];
            // Compares by exact runtime class name, so when a subclass is instantiated only frames
            // of that subclass count as "inside", and frames of ExecutionMessage itself are
            // treated as callers.
            boolean thisClassInstance = thisClassName.equals(stackTraceElement.getClassName());
            if (!insideClassInstance) {
                if (thisClassInstance) {
                    insideClassInstance = true;
                }
            } else if (!thisClassInstance) {
                // A caller frame whose class is a proper superclass of the next frame's class is
                // skipped. This lets a subclass constructor chain through base constructors
                // without being reported as the creator.
                if (stackTraceElementIndex != stackTrace.length - 1) {
                    try {
                        Class<?> currentStackTraceElementClass = Class.forName(stackTraceElement.getClassName());
                        Class<?> nextStackTraceElementClass = Class.forName(stackTrace[stackTraceElementIndex + 1].getClassName());
                        if (!currentStackTraceElementClass.equals(nextStackTraceElementClass) &&
                                currentStackTraceElementClass.isAssignableFrom(nextStackTraceElementClass)) {
                            continue;
                        }
                    } catch (ClassNotFoundException ignore) {
                    }
                }

                callerStackTraceElement = stackTraceElement;
                break;
            }
        }
        String creatorClassName = null;
        String creatorMethodName = null;
        String creatorFileName = null;
        Integer creatorLineNumber = null;
        // If no frame outside this class is found, all four creator fields stay null.
        if (callerStackTraceElement != null) {
            creatorClassName = callerStackTraceElement.getClassName();
            creatorMethodName = callerStackTraceElement.getMethodName();
            creatorFileName = callerStackTraceElement.getFileName();
            // getLineNumber may be negative when line information is absent; the value is stored
            // unchanged.
            creatorLineNumber = callerStackTraceElement.getLineNumber();
        }
        this.creatorClassName = creatorClassName;
        this.creatorMethodName = creatorMethodName;
        this.creatorFileName = creatorFileName;
        this.creatorLineNumber = creatorLineNumber;
    }

    /**
     * Creates a copy of the message that keeps its creator
     *
     * @param message Message to copy
     */
    private ExecutionMessage(ExecutionMessage message) {
        this.type = message.type;
        this.text = message.text;
        this.exception = message.exception;
        this.createdAt = message.createdAt;
        this.creatorClassName = message.creatorClassName;
        this.creatorMethodName = message.creatorMethodName;
        this.creatorFileName = message.creatorFileName;
        this.creatorLineNumber = message.creatorLineNumber;
    }

    //endregion Constructors

    /**
     * Gets message type
     *
     * @return Message type
     */
    public final ExecutionMessageType getType() {
        return type;
    }

    /**
     * Gets message text
     *
     * @return Message text
     */
    public final String getText() {
        return text;
    }

    /**
     * Gets exception
     *
     * @return Exception
     */
    public final Throwable getException() {
        return exception;
    }

    /**
     * Get date and time of message creation
     *
     * @return Date and time of message creation
     */
    public final LocalDateTime getCreatedAt() {
        return createdAt;
    }

    /**
     * Gets message creator class name
     *
     * @return Message creator class name
     */
    public final String getCreatorClassName() {
        return creatorClassName;
    }

    /**
     * Gets message creator method name
     *
     * @return Message creator method name
     */
    public final String getCreatorMethodName() {
        return creatorMethodName;
    }

    /**
     * Gets message creator file name
     *
     * @return Message creator file name
     */
    public final String getCreatorFileName() {
        return creatorFileName;
    }

    /**
     * Gets message creator line number
     *
     * @return Message creator line number
     */
    public final Integer getCreatorLineNumber() {
        return creatorLineNumber;
    }

    //region Instance Methods

    @Override
    public String toString() {
        // Null parts print as empty strings, giving for example "2020-01-01T10:00:00.000 (a.B#run,
        // B.java:12) INFO: done ".
        return String.format("%s (%s#%s, %s:%s) %s: %s %s",
                createdAt,
                creatorClassName != null ? creatorClassName : "",
                creatorMethodName != null ? creatorMethodName : "",
                creatorFileName != null ? creatorFileName : "",
                creatorLineNumber != null ? creatorLineNumber.toString() : "",
                type,
                text != null ? text : "",
                exception != null ? exception : "");
    }

    /**
     * Gets copy of instance
     *
     * @return Copy of instance
     */
    public final ExecutionMessage getCopy() {
        // The copy keeps the original createdAt and creator fields.
        return new ExecutionMessage(this);
    }

    /**
     * Gets copy of list of messages
     *
     * @param executionMessages List of messages
     * @return Copy of list of messages
     */
    public static List<ExecutionMessage> getCopy(List<ExecutionMessage> executionMessages) {
        Validate.notNull(executionMessages);

        List<ExecutionMessage> copyExecutionMessages = new ArrayList<ExecutionMessage>(executionMessages.size());
        for (ExecutionMessage executionMessage : executionMessages) {
            //noinspection ConstantConditions
            copyExecutionMessages.add(executionMessage.getCopy());
        }
        return copyExecutionMessages;
    }

    /**
     * Gets copy of array of messages
     *
     * @param executionMessages Array of messages
     * @return Copy of array of messages
     */
    public static ExecutionMessage[] getCopy(ExecutionMessage... executionMessages) {
        Validate.notNull(executionMessages);

        int executionMessagesCount = executionMessages.length;
        ExecutionMessage[] copyExecutionMessages = new ExecutionMessage[executionMessagesCount];
        for (int index = 0; index != executionMessagesCount; index++) {
            //noinspection ConstantConditions
            copyExecutionMessages[index] = executionMessages[index].getCopy();
        }
        return copyExecutionMessages;
    }

    /**
     * Gets distinct messages from specified list
     *
     * @param executionMessages List of messages
     * @return Distinctive list of messages
     */
    public static List<ExecutionMessage> getDistinct(List<ExecutionMessage> executionMessages) {
        // Returns the same list instance when no duplicates exist, and a new LinkedList otherwise.
        // Callers must not rely on getting either a copy or the original.
        Validate.notNull(executionMessages);

        List<ExecutionMessage> distinctExecutionMessages = null;
        // This first pass only finds the first duplicate pair. index and nextIndex keep its
        // position, so the removal pass can start there.
        if (executionMessages.size() > 1) {
            int index = 0;
            int nextIndex = 0;
            for (; index != executionMessages.size() - 1; index++) {
                ExecutionMessage executionMessage = executionMessages.get(index);
                for (nextIndex = index + 1; nextIndex != executionMessages.size(); nextIndex++) {
                    ExecutionMessage nextExecutionMessage = executionMessages.get(nextIndex);
                    //noinspection ConstantConditions
                    if (executionMessage.getType() == nextExecutionMessage.getType() &&
                            LogicUtils.areEqual(executionMessage.getText(), nextExecutionMessage.getText()) &&
                            LogicUtils.areEqual(executionMessage.getException(), nextExecutionMessage.getException()) &&
                            LogicUtils.areEqual(executionMessage.getCreatorClassName(), nextExecutionMessage.getCreatorClassName()) &&
                            LogicUtils.areEqual(executionMessage.getCreatorMethodName(), nextExecutionMessage.getCreatorMethodName()) &&
                            LogicUtils.areEqual(executionMessage.getCreatorFileName(), nextExecutionMessage.getCreatorFileName()) &&
                            LogicUtils.areEqual(executionMessage.getCreatorLineNumber(), nextExecutionMessage.getCreatorLineNumber())) {
                        break;
                    }
                }

                if (nextIndex != executionMessages.size()) {
                    break;
                }
            }

            // When the search loop ran out, index equals size - 1 and no duplicate exists.
            if (index != executionMessages.size() - 1) {
                distinctExecutionMessages = new LinkedList<ExecutionMessage>(executionMessages);
                do {
                    ExecutionMessage executionMessage = distinctExecutionMessages.get(index);
                    // The first iteration reuses nextIndex from the search, so the known duplicate
                    // is handled first.
                    do {
                        ExecutionMessage nextExecutionMessage = distinctExecutionMessages.get(nextIndex);
                        //noinspection ConstantConditions
                        if (executionMessage.getType() == nextExecutionMessage.getType() &&
                                LogicUtils.areEqual(executionMessage.getText(), nextExecutionMessage.getText()) &&
                                LogicUtils.areEqual(executionMessage.getException(), nextExecutionMessage.getException()) &&
                                LogicUtils.areEqual(executionMessage.getCreatorClassName(), nextExecutionMessage.getCreatorClassName()) &&
                                LogicUtils.areEqual(executionMessage.getCreatorMethodName(), nextExecutionMessage.getCreatorMethodName()) &&
                                LogicUtils.areEqual(executionMessage.getCreatorFileName(), nextExecutionMessage.getCreatorFileName()) &&
                                LogicUtils.areEqual(executionMessage.getCreatorLineNumber(), nextExecutionMessage.getCreatorLineNumber())) {
                            // Of each duplicate group, the latest-created message is kept, stored
                            // at the position of the first occurrence.
                            if (executionMessage.getCreatedAt().isBefore(nextExecutionMessage.getCreatedAt())) {
                                executionMessage = nextExecutionMessage;
                                distinctExecutionMessages.set(index, executionMessage);
                            }
                            // The post-decrement together with the increment below keeps nextIndex
                            // on the element that moved into the removed slot.
                            distinctExecutionMessages.remove(nextIndex--);
                        }
                        nextIndex++;
                    } while (nextIndex < distinctExecutionMessages.size());

                    index++;
                    nextIndex = index + 1;
                } while (index < distinctExecutionMessages.size() - 1);
            }
        }
        return distinctExecutionMessages != null ? distinctExecutionMessages : executionMessages;
    }

    //endregion Instance Methods
}
