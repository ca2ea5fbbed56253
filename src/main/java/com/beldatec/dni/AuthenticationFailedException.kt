package com.beldatec.dni

/**
 * Carries the remaining attempt count so callers can report it.
 */
internal class AuthenticationFailedException(attemptsLeft: Int) : RuntimeException()
{
    /**
     * Returns the number of attempts left.
     */
    val attemptsLeft: Int

    init {
        this.attemptsLeft = attemptsLeft
    }
}
