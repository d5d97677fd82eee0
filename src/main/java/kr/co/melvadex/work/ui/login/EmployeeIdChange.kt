/*
 * Wraps LoginViewModel.onEmployeeIdChange as a one-argument function, the shape a text field's
 * change callback takes.
 */
package kr.co.melvadex.work.ui.login

/**
 * Passes each new employee ID text to the view model unchanged; untrimmed text reaches it.
 */
internal class EmployeeIdChange(private val receiver: LoginViewModel) : Function1<String, Unit> {
  override fun invoke(p1: String) {
    receiver.onEmployeeIdChange(p1)
  }
}
