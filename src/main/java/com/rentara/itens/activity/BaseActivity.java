/*
 * Adds no members to Activity; MainActivity builds on it.
 */
package com.rentara.itens.activity;

import android.app.Activity;

public class BaseActivity extends Activity
{
}
