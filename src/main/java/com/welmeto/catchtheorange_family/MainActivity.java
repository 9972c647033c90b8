/*
 * Launcher screen. It sets up shared state through StaticUtils.InitStatics before inflating its
 * layout, then wires two buttons. The Play button starts PlayActivity and the Record button starts
 * RecordActivity.
 */
package com.welmeto.catchtheorange_family;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView and before either button can start a screen, so the screens
        // opened from here find that state already set up.
        StaticUtils.InitStatics(this);
        setContentView(R.layout.activity_main);

        findViewById(R.id.bPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, PlayActivity.class));
            }
        });
        findViewById(R.id.bRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, RecordActivity.class));
            }
        });
    }
}
