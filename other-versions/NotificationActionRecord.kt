/*
 * Declares the record shape of a notification action: a required identifier and button title, an
 * optional text input whose placeholder is required, and options whose single flag starts true,
 * opening the app to the foreground.
 */
package expo.modules.notifications.notifications.categories

import E8.Introspectable

import x8.Field
import x8.Record
import x8.Required

@Introspectable
class NotificationActionRecord : Record {
  @Field
  @Required
  var identifier: String = ""

  @Field
  @Required
  var buttonTitle: String = ""

  @Field
  var textInput: TextInput? = null

  @Field
  var options: Options = Options()

  @Introspectable
  class TextInput : Record {
    @Field
    @Required
    var placeholder: String = ""
  }

  @Introspectable
  class Options : Record {
    @Field
    var opensAppToForeground: Boolean = true
  }
}
