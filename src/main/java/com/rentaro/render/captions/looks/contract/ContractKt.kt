package com.rentaro.render.captions.looks.contract
