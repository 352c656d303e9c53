/*
 * Holds a login and password and checks them against fixed rules, returning the first broken rule
 * as a ValidationResult.
 */
package calrimex.util

data class LoginPass(val login: String, val pass: String) {
    enum class ValidationResult {
        OK, SHORT_LOGIN, INCORRECT_LOGIN, SHORT_PASSWORD, LONG_PASSWORD, INCORRECT_PASSWORD, LOGIN_CONTAIN_SPACE, PASSWORD_CONTAIN_SPACE
    }

    fun hasNoCyrillic(password: String): Boolean {
        password.forEach {
            // Only the ranges А–Я and а–я are tested; any other character passes.
            if (it in 'А'..'Я' || it in 'а'..'я') {
                return false
            }
        }
        return true
    }

    fun isValidEmail(email: String): Boolean {
        return email.contains('@') && !email.substringBefore('@').isEmpty() && !email.substringAfter('@').isEmpty() &&
                email.substringAfter('@').contains('.') &&
                !email.substringAfter('@').substringBefore('.').isEmpty() &&
                !email.substringAfter('@').substringAfter('.').isEmpty()
    }

    fun validate(): ValidationResult {
        // Checks run in order and the first match wins, so login "ab" yields SHORT_LOGIN whatever
        // the password; passwords must be 6 to 30 characters.
        return when {
            login.length < 4 -> ValidationResult.SHORT_LOGIN
            login.contains(" ") -> ValidationResult.LOGIN_CONTAIN_SPACE
            !isValidEmail(login) -> ValidationResult.INCORRECT_LOGIN
            pass.length < 6 -> ValidationResult.SHORT_PASSWORD
            pass.contains(" ") -> ValidationResult.PASSWORD_CONTAIN_SPACE
            pass.length > 30 -> ValidationResult.LONG_PASSWORD
            !hasNoCyrillic(pass) -> ValidationResult.INCORRECT_PASSWORD
            else -> ValidationResult.OK
        }
    }
}
