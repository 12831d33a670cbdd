package com.dorvavia.data;

/**
 * Avoids to produce *surprises* around things that wasn't mapped.
 * This controller possesses no data-manipulation and renders a Forbidden
 * HTTP code.
 *
 */
public class CustomModelControllerNotFound extends AbstractCustomModelController {
}
