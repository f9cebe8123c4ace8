package com.rentaro.app.ui.editor.sheets
