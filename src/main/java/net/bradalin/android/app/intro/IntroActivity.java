package net.bradalin.android.app.intro;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.account.AuthenticateActivity;
import net.bradalin.android.app.account.ProfileSwitchActivity;
import net.bradalin.android.foundation.ui.DotsIndicator;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.app.R;

/**
 * Four-page onboarding pager. It closes with result RESULT_LOGIN when the sign-in button is
 * pressed, and with result RESULT_CREATE_ACCOUNT when internal account creation is configured.
 * Otherwise it stays open and hands account creation to a browser.
 */
public class IntroActivity extends BradalinActivity<BradalinApp> {
    private static final String TAG = IntroActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        FragmentManager fragmentManager = getFragmentManager();

        // Each pager position maps to one layout. The page count comes from this array, so adding
        // a layout here adds a page.
        final int[] fragIds = new int[]{
                R.layout.frag_intro_0, R.layout.frag_intro_1, R.layout.frag_intro_2, R.layout.frag_intro_3
        };

        // A new IntroFragment is built per position, and the layout id is passed through
        // arguments. Because of this, the layout survives when the fragment is recreated from
        // saved state.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(fragmentManager) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                Fragment fragment = new IntroFragment();

                args.putInt(IntroFragment.ARG_LAYOUT_ID, fragIds[position]);
                fragment.setArguments(args);

                return fragment;
            }

            @Override
            public int getCount() {
                return fragIds.length;
            }
        };

        final ImageView bg = (ImageView) findViewById(R.id.background);
        final Button signInButton = (Button) findViewById(R.id.btn_sign_in);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller tells sign-in apart from create-account by this result code.
                setResult(AuthenticateActivity.RESULT_LOGIN);
                finish();
            }
        });

        final Animator fadeOutAnimator = AnimatorInflater.loadAnimator(this, R.animator.fade_to_transparent);
        fadeOutAnimator.setTarget(bg);

        final Animator lightToDarkAnimator = AnimatorInflater.loadAnimator(this, R.animator.text_light_to_dark);
        lightToDarkAnimator.setTarget(signInButton);

        // The same fade resource is loaded a second time with a reversed interpolator. This plays
        // it backwards so the background fades back in. Reusing one Animator would not work,
        // because both directions can be cancelled and restarted separately.
        final Animator fadeInAnimator = AnimatorInflater.loadAnimator(this, R.animator.fade_to_transparent);
        fadeInAnimator.setInterpolator(new ReverseInterpolator());
        fadeInAnimator.setTarget(bg);

        final Animator darkToLightAnimator = AnimatorInflater.loadAnimator(this, R.animator.text_light_to_dark);
        darkToLightAnimator.setInterpolator(new ReverseInterpolator());
        darkToLightAnimator.setTarget(signInButton);

        final DotsIndicator dots = (DotsIndicator) findViewById(R.id.dots);

        // Page 0 starts with light dots. This must match the state that onPageSelected assumes
        // when last is 0.
        dots.setIndicators(R.drawable.dot_light, R.drawable.dot_light);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);

        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // This is the previously selected page. Only moving between page 0 and any later page
            // changes the theme. Moving between later pages leaves it alone.
            int last = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (last == 0 && position > 0) {
                    // All four animators are cancelled before starting. Otherwise a quick swipe
                    // back and forth would leave the fade-out and fade-in running on the same view
                    // together.
                    fadeOutAnimator.cancel();
                    fadeInAnimator.cancel();
                    lightToDarkAnimator.cancel();
                    darkToLightAnimator.cancel();

                    fadeOutAnimator.start();
                    lightToDarkAnimator.start();

                    dots.setIndicators(R.drawable.dot_dark, R.drawable.dot_dark);
                } else if (last > 0 && position == 0) {
                    fadeOutAnimator.cancel();
                    fadeInAnimator.cancel();
                    lightToDarkAnimator.cancel();
                    darkToLightAnimator.cancel();

                    fadeInAnimator.start();
                    darkToLightAnimator.start();

                    dots.setIndicators(R.drawable.dot_light, R.drawable.dot_light);
                }
                last = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Attached after the theme listener has been added.
        dots.setViewPager(pager);

        Button createAccountButton = (Button) findViewById(R.id.btn_create_account);

        // This button may be missing from some layout variants, hence the null check.
        if (createAccountButton != null) {
            createAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getResources().getBoolean(R.bool.net_bradalin_app_config_createaccountinternal)) {
                        IntroActivity.this.setResult(AuthenticateActivity.RESULT_CREATE_ACCOUNT);
                        IntroActivity.this.finish();
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.net_bradalin_app_config_create_account_url)));

                        IntroActivity.this.startActivity(browserIntent);
                    }
                }
            });
        }
    }

    /**
     * Maps v to |1 - v|, so an animation runs from its end value to its start value. For example,
     * at v = 0.25 the animator sees 0.75.
     */
    private static class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float v) {
            return Math.abs(1.0f - v);
        }
    }

    public static class IntroFragment extends Fragment {
        public static final String ARG_LAYOUT_ID = IntroFragment.class.getName() + ".ARG_LAYOUT_ID";

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            Bundle args = getArguments();
            // Inflated with no parent, so the pager attaches the view itself. The arguments must
            // contain ARG_LAYOUT_ID. Without it getInt returns 0 and inflation fails.
            View view = inflater.inflate(args.getInt(ARG_LAYOUT_ID), null);

            View logo = view.findViewById(R.id.logo);

            if (logo != null) {
                // A long press on the logo opens profile switching, but only when the config flag
                // enables it.
                if (getResources().getBoolean(R.bool.net_bradalin_app_config_profileswitch)) {
                    logo.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            ProfileSwitchActivity.start(getActivity());

                            return true;
                        }
                    });
                }
            }

            return view;
        }
    }
}
