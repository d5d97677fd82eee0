/*
 * Adapts LoginViewModel.clearError to a no-argument function, so it can be passed directly as a
 * click handler.
 */
package kr.co.melvadex.work.ui.login

/**
 * Resets only an error state; Loading and Success states survive this call.
 */
internal class ClearError(private val receiver: LoginViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.clearError()
  }
}
