/*
 * Holds static one-line wrappers that each either build a platform object or forward a single call
 * to a view or widget, so callers reach these APIs through one place. No state is shared and no
 * call order is needed. Four methods take no arguments and do nothing.
 */
package com.google.firebase

import android.content.res.loader.ResourcesLoader
import android.media.AudioRecord
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout
import java.util.Comparator
import java.util.PriorityQueue

object `Timestamp$$ExternalSyntheticApiModelOutline0` {
  @JvmStatic
  fun m_3() {}

  @JvmStatic
  fun `m$1`() {}

  @JvmStatic
  fun `m$2`() {}

  @JvmStatic
  fun `m$3`() {}

  /**
   * Builds a new ResourcesLoader on each call; nothing is cached.
   */
  @JvmStatic
  fun m(): ResourcesLoader = ResourcesLoader()

  @JvmStatic
  fun m_2(): AudioRecord.Builder = AudioRecord.Builder()

  @JvmStatic
  fun m(appBarLayout: AppBarLayout, keyboardNavigationCluster: Boolean) = appBarLayout.setKeyboardNavigationCluster(keyboardNavigationCluster)

  /**
   * The queue's head is the least element under the given comparator.
   */
  @JvmStatic
  fun m(comparator: Comparator<Any?>): PriorityQueue<Any?> = PriorityQueue(comparator)

  /**
   * The result may be null and is passed through unchanged.
   */
  @JvmStatic
  fun m(view: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? = view.getRootWindowInsets()

  @JvmStatic
  fun m(textInputLayout: TextInputLayout): AutofillId = textInputLayout.getAutofillId()

  @JvmStatic
  fun m(textInputLayout: TextInputLayout, structure: ViewStructure, flags: Int) =
    textInputLayout.onProvideAutofillStructure(structure, flags)

  /**
   * Shares the name of the empty no-argument `m$1`; Kotlin picks between them by the three
   * parameters.
   */
  @JvmStatic
  fun `m$1`(
    textInputLayout: TextInputLayout,
    structure: ViewStructure,
    flags: Int
  ) = textInputLayout.onProvideAutofillVirtualStructure(structure, flags)
}
