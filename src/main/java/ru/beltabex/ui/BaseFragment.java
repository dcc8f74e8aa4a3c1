/*
 * Common base for the app's fragments shown in UserHomeActivity. On each resume it clears the
 * activity's loading state when allowed, refreshes the options menu and re-enables item clicks. It
 * picks the transition animation from a one-shot id, throttles item clicks by disabling them for
 * 1.5 seconds, and offers a pre-draw listener that skips a set number of frames. Subclasses must
 * implement cleanUp.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ru.beltabex.app.ChocoApplication;

/**
 * Базовый класс для всех фрагментов
 */
public abstract class BaseFragment extends Fragment {

    public static final String TAG = "BaseFragment";
    /**
     * UI
     */
    protected View actionBarView;
    protected View root;
    public String previousFragmentTAG;
    /**
     * Переключен ли статус бар в hidden состояние
     */
    private boolean hiddenStatusBar;
    /**
     * Set by setFullScreenMode and read together with hiddenStatusBar.
     */
    private boolean fullScreenMode;
    public BaseFragment parentFragment;

    /**
     * Анимация появления фрагмента. >0 кастомная анимация, : 0 отсутствие анимаций, -1, стандартная анимация.
     */
    public int customFragmentAnimationId = -1;

    private boolean allowItemClick = true;
    public boolean isRootFragment = false;
    /**
     * Слушатель перед отрисовкой
     */
    protected ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * Следует ли скрывать лоадер на UserHome при каждом onResume или только после завершения всей загрузки
     */
    protected boolean hideLoadingOnResume = true;
    /**
     * Следует ли при первом onResume после паузы обновить данные
     */
    protected boolean needUpdateAfterResume = false;
    /**
     * Сколько кадров ещё пропустить при отрисовке
     */
    protected int onDrawSkipFrameCountdown = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A recreated view starts out clickable, even if clicks were blocked before the old view
        // went away.
        setAllowItemClick(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adjustForStatusBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hideLoadingOnResume) {
            UserHomeActivity.getInstance().setFragmentIsLoading(false);
        }
        // Rebuilds the activity's options menu so it matches the fragment that has just resumed.
        UserHomeActivity.getInstance().supportInvalidateOptionsMenu();
        setAllowItemClick(true);
    }

    public void onPostResume() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records whether the status bar was hidden at the moment the fragment paused.
        hiddenStatusBar = ChocoApplication.getInstance().isStatusBarHidden();
    }

    @Override
    public void onDestroyView() {
        restoreStatusBar();
        super.onDestroyView();
    }


    /**
     * Анимация перехода между фрагментами
     */
    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnim) {
        final Animation animation;
        // The id is used only once: after a custom or an empty animation it goes back to -1, so
        // the next transition uses the default unless the id is set again.
        if (customFragmentAnimationId > 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), customFragmentAnimationId);
            customFragmentAnimationId = -1;
        } else if (customFragmentAnimationId == 0) {
            // A zero-length, fully transparent animation, so the change shows with no visible
            // transition.
            animation = new AlphaAnimation(0, 0);
            animation.setDuration(0);
            customFragmentAnimationId = -1;
        } else {
            // -1, and any other negative value, falls through to the default behaviour.
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }

    private void adjustForStatusBar() {
    }

    /**
     * Скрыть статусбар
     */
    private void hideStatusBar() {
        try {
            if (fullScreenMode && hiddenStatusBar) {
                ChocoApplication.getInstance().switchStatusBarVisibility(this.getActivity(), true);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    private void restoreStatusBar() {
    }

    /**
     * Установить полноэкранный режим во фрагменте
     */
    public void setFullScreenMode(final boolean fullscreen) {
        fullScreenMode = fullscreen;
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return false;
    }

    /**
     * Заголовок для action bar
     */
    public String getActionBarTitle() {
        return null;
    }


    /**
     * Действие во время начала перемены фрагментов
     */
    public void onInitEvent() {
        final UserHomeActivity activity = UserHomeActivity.getInstance();
        if (activity != null) {
            ChocoApplication.hideSoftKeyboard(activity, 0);
        }
    }

    /**
     * Действие назад
     */
    public void onBackEvent() {

    }

    /**
     * Возможно ли нажатие на элемент
     */
    public boolean isAllowItemClick() {
        // A detached fragment, which has no activity, never accepts clicks.
        return getActivity() != null && allowItemClick;
    }

    /**
     * Пропускает отрисовку, пока счётчик onDrawSkipFrameCountdown не дойдёт до нуля
     */
    protected void addPreDrawListener() {
        if (preDrawListener == null) {
            // Created once and kept in preDrawListener; it only takes effect after it is added to
            // a view's ViewTreeObserver.
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (onDrawSkipFrameCountdown > 0) {
                        onDrawSkipFrameCountdown--;
                        // Returning false cancels drawing of the current frame; with a countdown
                        // of 2, the first two pre-draw calls are skipped and the third draws.
                        return false;
                    }
                    return true;
                }
            };
        }
    }

    /**
     * Установить доступность нажатия на элемент
     */
    public void setAllowItemClick(final boolean allow) {
        allowItemClick = allow;
        // Disabling is always temporary, because a Handler on the calling thread re-enables clicks
        // after 1500 ms, and that thread needs a Looper. Each disable schedules its own re-enable,
        // so the first timer ends the block. Example: disabling at 0 ms and again at 1000 ms gives
        // clicks back at 1500 ms, not at 2500 ms.
        if (!allow) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Calls the no-argument overload, which only sets the flag and schedules
                    // nothing.
                    setAllowItemClick();
                }
            }, 1500);
        }
    }

    /**
     * Получить root view
     */
    public View getRootView() {
        return root;
    }

    public void setAllowItemClick() {
        allowItemClick = true;
    }

    /**
     * Освобождение памяти
     */
    public abstract void cleanUp();

}
