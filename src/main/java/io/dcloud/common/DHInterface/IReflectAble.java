package io.dcloud.common.DHInterface;

/**
 * Marks a class whose public members the web-app runtime calls by reflection.
 */
public interface IReflectAble {
}
