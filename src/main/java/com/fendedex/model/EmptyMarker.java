package com.fendedex.model;

/**
 * 空标记器
 */
final class EmptyMarker {
}
