package kr.co.melvadex.work.ui.login

/**
 * Same as ClearError1; Loading and Success states survive this call.
 */
internal class ClearError2(private val receiver: LoginViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.clearError()
  }
}
