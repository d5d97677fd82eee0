package kr.co.melvadex.work.ui.login

/**
 * Resets only an error state; other states are left alone.
 */
internal class ClearError1(private val receiver: LoginViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.clearError()
  }
}
