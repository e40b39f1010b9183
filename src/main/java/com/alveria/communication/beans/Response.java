package com.alveria.communication.beans;

/**
 * Marks the body of a server answer.
 */
public interface Response {
}
