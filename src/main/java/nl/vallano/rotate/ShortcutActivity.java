/*
 * Serves two roles depending on how it is launched. When a launcher asks to create a shortcut, it
 * lists the supported rotations in a dialog and returns a shortcut whose intent targets this same
 * activity, with the chosen rotation name as its action. On API 26 and later the result intent
 * comes from ShortcutManager, and legacy shortcut extras are added in every case. When that
 * shortcut is opened later, the action is forwarded to RotateService and the activity finishes
 * without showing anything.
 */
package nl.vallano.rotate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import unnamed.IconSpec;
import unnamed.Rotation;
import unnamed.ShortcutSpec;

public class ShortcutActivity extends Activity {
    /**
     * Kept so onDestroy can dismiss the picker; it stays null when the activity only forwards an
     * action.
     */
    private AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (Intent.ACTION_CREATE_SHORTCUT.equals(
                getIntent().getAction())) {
            // Labels shown in the list; their order must match the names rebuilt in the click
            // handler, because the clicked position indexes both arrays.
            final String[] labels = Rotation.toLabels(this,
                    Rotation.getSupported(this));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pick_rotation);
            // Cancelling finishes without calling setResult, so the launcher gets the default
            // cancelled result and no shortcut.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface di) {
                    finish();
                }
            });
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface di, int which) {
                    // Names and labels are rebuilt from the same supported list, so which picks
                    // the same rotation in both; position 1, for example, gives the second name
                    // and the second label.
                    String[] rotationNames = Rotation.toNames(Rotation.getSupported(ShortcutActivity.this));
                    String[] rotationLabels = Rotation.toLabels(ShortcutActivity.this,
                            Rotation.getSupported(ShortcutActivity.this));
                    Intent intent = new Intent(ShortcutActivity.this,
                            ShortcutActivity.class);
                    // The rotation name becomes the action, so when the shortcut fires, onCreate
                    // takes the non-create branch and hands that name to
                    // RotateService.startAction.
                    intent.setAction(rotationNames[which]);
                    // The shortcut opens in a separate new task with no transition, since the
                    // launched activity only forwards the action and finishes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // An unparseable name falls back to the default sensor rotation; here the
                    // result only chooses the icon.
                    Rotation newRot = Rotation.parseOrDefault(rotationNames[which],
                            Rotation.getDefaultSensorRotation(ShortcutActivity.this));
                    ShortcutSpec.ShortcutSpecBuilder specBuilder = new ShortcutSpec.ShortcutSpecBuilder(
                            ShortcutActivity.this, rotationLabels[which]);
                    specBuilder.spec.label = rotationLabels[which];
                    specBuilder.spec.longLabel = rotationLabels[which];
                    // Type 2 marks a resource icon: int1 holds the drawable id and obj the Context
                    // that owns it, matching case 2 in both icon switches below.
                    int iconResource = newRot.getWidgetIcon(newRot);
                    IconSpec iconSpec = new IconSpec();
                    iconSpec.type = 2;
                    iconSpec.int1 = iconResource;
                    iconSpec.obj = ShortcutActivity.this;
                    specBuilder.spec.icon = iconSpec;
                    specBuilder.spec.intents = new Intent[]{intent};
                    // An empty label stops here with an exception instead of producing an unnamed
                    // shortcut.
                    if (TextUtils.isEmpty(specBuilder.spec.label)) {
                        throw new IllegalArgumentException("Shortcut much have a non-empty label");
                    }
                    if (specBuilder.spec.intents == null || specBuilder.spec.intents.length == 0) {
                        throw new IllegalArgumentException("Shortcut much have an intent");
                    }
                    ShortcutSpec spec = specBuilder.spec;
                    Intent resultIntent = null;
                    // On API 26 and later the ShortcutInfo is turned into a result intent by
                    // ShortcutManager; on older versions resultIntent stays null and a plain
                    // Intent is used below.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ShortcutManager shortcutManager = ShortcutActivity.this.getSystemService(ShortcutManager.class);
                        ShortcutInfo.Builder infoBuilder = new ShortcutInfo.Builder(spec.context, spec.id)
                                .setShortLabel(spec.label)
                                .setIntents(spec.intents);
                        if (spec.icon != null) {
                            Icon icon;
                            // Maps the icon type to the matching Icon factory; this activity only
                            // produces type 2, and an unknown type throws.
                            switch (spec.icon.type) {
                                case 1:
                                    icon = Icon.createWithBitmap((Bitmap) spec.icon.obj);
                                    break;
                                case 2:
                                    icon = Icon.createWithResource((Context) spec.icon.obj, spec.icon.int1);
                                    break;
                                case 3:
                                    icon = Icon.createWithData((byte[]) spec.icon.obj, spec.icon.int1, spec.icon.int2);
                                    break;
                                case 4:
                                    icon = Icon.createWithContentUri((String) spec.icon.obj);
                                    break;
                                case 5:
                                    icon = Build.VERSION.SDK_INT >= 26 ? Icon.createWithAdaptiveBitmap((Bitmap) spec.icon.obj)
                                            : Icon.createWithBitmap(IconSpec.toLegacyBitmap((Bitmap) spec.icon.obj));
                                    break;
                                default:
                                    throw new IllegalArgumentException("Unknown type");
                            }
                            infoBuilder.setIcon(icon);
                        }
                        // Optional fields are copied only when non-empty or non-null, so the
                        // ShortcutInfo keeps its defaults otherwise.
                        if (!TextUtils.isEmpty(spec.longLabel)) {
                            infoBuilder.setLongLabel(spec.longLabel);
                        }
                        if (!TextUtils.isEmpty(spec.disabledMessage)) {
                            infoBuilder.setDisabledMessage(spec.disabledMessage);
                        }
                        if (spec.activity != null) {
                            infoBuilder.setActivity(spec.activity);
                        }
                        resultIntent = shortcutManager.createShortcutResultIntent(infoBuilder.build());
                    }
                    if (resultIntent == null) {
                        resultIntent = new Intent();
                    }
                    // Extras read by launchers that use the legacy shortcut protocol
                    resultIntent.putExtra("android.intent.extra.shortcut.INTENT", spec.intents[spec.intents.length - 1])
                            .putExtra("android.intent.extra.shortcut.NAME", spec.label.toString());
                    // Legacy icon extras accept only bitmap and resource icons; a type 2 icon is
                    // sent as a ShortcutIconResource built from its owning Context, and types 3
                    // and 4 throw.
                    if (spec.icon != null) {
                        switch (spec.icon.type) {
                            case 1:
                                resultIntent.putExtra("android.intent.extra.shortcut.ICON", (Bitmap) spec.icon.obj);
                                break;
                            case 2:
                                resultIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                                        Intent.ShortcutIconResource.fromContext((Context) spec.icon.obj, spec.icon.int1));
                                break;
                            case 5:
                                resultIntent.putExtra("android.intent.extra.shortcut.ICON",
                                        IconSpec.toLegacyBitmap((Bitmap) spec.icon.obj));
                                break;
                            default:
                                throw new IllegalArgumentException("Icon type not supported for intent shortcuts");
                        }
                    }
                    // Returning RESULT_OK with this intent hands the shortcut to the launcher that
                    // asked for it.
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface di, int arg) {
                    finish();
                }
            });
            dialog = builder.create();
            dialog.show();
        } else {
            // Any other launch, such as from a shortcut whose action is a rotation name, forwards
            // the action to the service and closes without any UI.
            RotateService.startAction(this, getIntent().getAction());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from leaking when the activity is destroyed
        // while it is still showing.
        if (dialog != null)
            dialog.dismiss();
        super.onDestroy();
    }
}
