package com.rentaro.core.model
