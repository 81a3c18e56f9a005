package com.landevan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import java.util.ArrayList;

public class TransitionNavigator {


    /**
     * 跳转到指定目标页
     *
     * @param activity                    调用方 Activity
     * @param sharedViews                 共享元素的 View 集合（用于 SharedElementTransition）
     * @param openFileXmlUI               要传递到目标页面的 XML UI 数据
     * @param projectPackageName          要传递到目标页面的项目包名
     * @param clazz                       目标 Activity 的 Class 对象
     * @return "1" 表示成功，失败时返回异常信息
     */

    public String uigo(Activity activity,
                       ArrayList<View> sharedViews,
                       String openFileXmlUI,
                       String projectPackageName,
                       Class<?> clazz
    ) {


        try {


            // 1. 准备共享元素（使用 Pair 保存 View 和对应的 transitionName）
            Pair<View, String>[] sharedElements = new Pair[sharedViews.size()];
            for (int i = 0; i < sharedViews.size(); i++) {
                View v = sharedViews.get(i);
                // Each view is sent under the name "view" plus its list index, so the target page
                // must tag its views "view0", "view1", and so on in the same order or the
                // transition finds no match.
                String transitionName = "view" + i;
                sharedElements[i] = Pair.create(v, transitionName);
            }

            Bundle b = new Bundle();
            // These extra keys are read by name in the target page, so their exact spelling must
            // match there.
            b.putString("OpenFilexmlui", openFileXmlUI);
            b.putString("ProjectPackageName",projectPackageName);

            // 2. 创建跳转 Intent
            Intent intent = new Intent(activity, clazz);
            intent.putExtras(b);

            // 3. 添加共享元素过渡
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedElements);
            activity.startActivity(intent, options.toBundle());

            return "1";
        } catch (Exception e) {

            // Every exception is caught and returned as text here, so callers must check for "1"
            // rather than rely on a throw to detect failure.
            return "\u7A7A\u6307\u9488\u5F02\u5E38: " + e.getMessage();
        }
    }
}
