package com.rentaro.app.ui.editor.inspect
