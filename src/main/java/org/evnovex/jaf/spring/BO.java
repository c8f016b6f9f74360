package org.evnovex.jaf.spring;

/**
 * Marker of business objects: the transactional service beans.
 */
public interface BO {
}
